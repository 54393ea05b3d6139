/*
 * Builds one pager page per Post, showing its title, an optional image, document or video control,
 * and a shortened text, all inside the posts_item layout. instantiateItem inflates the page, fills
 * it from postList at the given position, and attaches it to the container. It returns the view
 * itself as the page key, which isViewFromObject compares by identity and destroyItem removes.
 * Tapping the page or its image asks the hosting DashboardFragment to load PostsFragment. The view
 * fields are overwritten on every instantiateItem call, so they hold the widgets of the page built
 * last.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Post;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;
import com.taldezo.erpandroidapp.ui.posts.PostsFragment;
import com.taldezo.erpandroidapp.ui.support.VideoTestActivity;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashPostAdapter extends PagerAdapter {
    List<Post> postList;
    DashboardFragment fragment;
    /**
     * Reassigned for each page built; the click listeners below read the data through position and
     * container rather than through these fields.
     */
    ImageView imageView;
    TextView content;
    TextView title;
    ImageView watchVideo;
    ImageView postDownloadIcon;
    String custTitle;
    Activity activity;

    public DashPostAdapter(List<Post> postList, DashboardFragment fragment, String custTitle) {
        this.postList = postList;
        this.fragment = fragment;
        this.custTitle = custTitle;
    }

    @Override
    public int getCount() {
        // One page per post, so postList must be non-null before the pager asks for the count.
        return postList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Works because instantiateItem returns the inflated view itself as the page key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // These empty defaults remain if re-decoding throws, so the title then renders blank.
        String postTitle = "", postText = "";
        // attachToRoot is false because the view is added to the container by hand just before
        // returning.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.posts_item, container, false);
        title = view.findViewById(R.id.postTitleTextView);
        imageView = view.findViewById(R.id.imageView3);
        content = view.findViewById(R.id.postActivationTextView);

        postDownloadIcon = view.findViewById(R.id.post_download);
        watchVideo = view.findViewById(R.id.post_watch_video);

        Log.d("TAG", "instantiateItem: urls are ");

        try {
            // Each char is turned into one Latin-1 byte and the bytes are read again as UTF-8,
            // which repairs UTF-8 text that was decoded as Latin-1; for example "Ã©" becomes "é".
            postTitle = new String(postList.get(position).getPostTitle().getBytes("ISO-8859-1"), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Spanned spanned = Html.fromHtml(postTitle);
        // The title is parsed twice so that escaped markup renders. For example,
        // "&lt;b&gt;Hi&lt;/b&gt;" first becomes the text "<b>Hi</b>", which then shows as bold
        // "Hi".
        title.setText(Html.fromHtml(spanned.toString()));
        // Branches are tried in order, so the first file type that the type string contains
        // decides which single widget is shown. A non-null file URL also requires a non-null file
        // type.
        if (postList.get(position).getFileUrl() != null && postList.get(position).getFileType().contains("Image")) {
            postDownloadIcon.setVisibility(View.GONE);
            watchVideo.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Picasso.get().load(postList.get(position).getFileUrl())
                    .placeholder(container.getContext().getResources().getDrawable(R.drawable.baseline_photo_library_24))
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image does not open the file; it sends the user to the full posts
                    // screen, the same as tapping the page.
                    fragment.LoadFragment(new PostsFragment(), "Posts");
                }
            });
        } else if (postList.get(position).getFileUrl() != null && postList.get(position).getFileType().contains("Document")) {
            postDownloadIcon.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            watchVideo.setVisibility(View.GONE);
            postDownloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position and container captured here fetch the URL at tap time and
                    // supply the context for the download.
                    FileUtils.downloadFileToOpen(postList.get(position).getFileUrl(), container.getContext(), "/posts", null);

                }
            });
        } else if (postList.get(position).getFileUrl() != null && postList.get(position).getFileType().contains("Video")) {
            postDownloadIcon.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            // This only shows the button; its click handler is attached below, and only when the
            // content type mentions Video.
            watchVideo.setVisibility(View.VISIBLE);
        } else {
            postDownloadIcon.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            watchVideo.setVisibility(View.GONE);
        }
        // This check is separate from the file-type branches, so the video button can appear even
        // when the post has no file URL.
        if (postList.get(position).getContentType() != null && postList.get(position).getContentType().contains("Video")) {
            watchVideo.setVisibility(View.VISIBLE);
            watchVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postList.get(position).getDownloadUrl() != null) {
                        // For YouTube links the app scheme is tried first, and if no installed app
                        // handles it, the same id is opened as a browser watch URL.
                        if (postList.get(position).getDownloadUrl().contains("www.youtube.com")) {
                            String ytId = extractYTId(postList.get(position).getDownloadUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + ytId));

                            if (intent.resolveActivity(container.getContext().getPackageManager()) != null)
                                container.getContext().startActivity(intent);
                            else {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + ytId));
                                container.getContext().startActivity(webIntent);
                            }
                        } else {
                            // Any other video URL is handed to VideoTestActivity under the "url"
                            // extra.
                            Intent intent = new Intent(container.getContext(), VideoTestActivity.class);
                            intent.putExtra("url", postList.get(position).getDownloadUrl());
                            container.getContext().startActivity(intent);
                        }
                    } else
                        Utils.createToast(container.getContext(), "Url not found!");
                }
            });
        }

        if (postList.get(position).getPostText() != null && !TextUtils.isEmpty(postList.get(position).getPostText())) {
            try {
                postText = new String(postList.get(position).getPostText().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Spanned spanned1 = Html.fromHtml(postText);

            // This plain-text assignment is replaced by the formatted text set below.
            content.setText(spanned1.toString());
            String postContent = spanned1.toString();
            Log.d("TAG", "instantiateItem: content text is " + postContent);

            // Only the first 70 characters are kept. A 100-character text becomes 70 characters
            // plus " ....read more", which is 84 characters in total.
            if (postContent.length() > 70) {
                postContent = postContent.substring(0, 70) + " ....read more";

                content.setText(Html.fromHtml(postContent));
            } else {
                content.setText(Html.fromHtml(postContent));
            }

        } else {
            // Posts with no text hide the content view entirely.
            content.setVisibility(View.GONE);
        }


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.LoadFragment(new PostsFragment(), "Posts");
            }
        });

        // The page must be in the container before it is returned, or the pager shows nothing for
        // this position.
        container.addView(view);
        return view;
    }

    private static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(
                "^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        }
        return vId;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem returned as this page's key.
        container.removeView((View) object);
    }
}
