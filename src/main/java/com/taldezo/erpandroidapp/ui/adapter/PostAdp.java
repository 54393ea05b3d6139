/*
 * Binds each Post in a list to a feed row, filling the classroom line, title, author picture, name
 * and date, the body text and the post's attachments. onBindViewHolder does all the filling. The
 * holder keeps the rendered body in its text field so that updateTextView can cut it to a Read
 * More preview and expand it on tap. Attachments are split by content type: a document gets a
 * download icon, a video gets a watch button that opens YouTube or the in-app player, and every
 * other file goes into an image pager with dot indicators. extractYTId pulls the video id out of a
 * YouTube link for those intents.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Post;
import com.taldezo.erpandroidapp.domain.service.java.EDOClassroom;
import com.taldezo.erpandroidapp.domain.service.java.Files;
import com.taldezo.erpandroidapp.ui.support.VideoTestActivity;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostAdp extends RecyclerView.Adapter<PostAdp.PostVHolder> {

    private List<Post> postList = new ArrayList<>();
    private Context context;
    /**
     * The constructor keeps the caller's list reference, not a copy, replacing the empty list the
     * field starts with. getItemCount and onBindViewHolder then read whatever that list holds.
     */
    public PostAdp(List<Post> postList, Context context) {
        this.postList = postList;
        this.context = context;
    }

    public class PostVHolder extends RecyclerView.ViewHolder {

        private TextView postTitle;
        private ViewPager viewPager;
        private TextView postText;
        private Button watchVideo;
        private Button playVideo;
        private ImageView downloadIcon;
        private DotsIndicator dotsIndicator;
        private TextView profileName;
        private TextView profileClass;
        private TextView profileDate;
        private TextView postCount;
        private ImageView profileIcon;
        /**
         * Toggled only by the Read More link; onBindViewHolder leaves it as it is.
         */
        private boolean isExpanded = false;
        /**
         * Full rendered body text that updateTextView reads, so it must be set before that method
         * is called.
         */
        Spanned text;

        private Context ctx;
        public PostVHolder(@NonNull View itemView) {
            super(itemView);


            postTitle = itemView.findViewById(R.id.title);
            viewPager = itemView.findViewById(R.id.post_view_pager);
            postText = itemView.findViewById(R.id.text);
            watchVideo = itemView.findViewById(R.id.post_watch_video);
            playVideo = itemView.findViewById(R.id.post_play_video);
            downloadIcon = itemView.findViewById(R.id.post_download);
            dotsIndicator =  itemView.findViewById(R.id.dots_indicator);
            profileName = itemView.findViewById(R.id.post_owner_name);
            profileClass = itemView.findViewById(R.id.post_classroom);
            profileDate = itemView.findViewById(R.id.post_date);
            profileIcon = itemView.findViewById(R.id.post_profile);
        }

        /**
         * Shows the whole text once expanded, or when it is 100 characters or fewer. Longer text
         * is cut to its first 97 characters plus "... Read More", 110 characters in all, and the
         * link span runs from 101 to the end, covering characters 101 to 109, just the words Read
         * More.
         */
        private void updateTextView() {
            if (isExpanded) {
                postText.setText(text);
            } else if (text.length() > 100) {
                SpannableString spannable =
                        new SpannableString(text.toString().substring(0, 97) + "... Read More");
                // Tapping the link flips isExpanded and redraws; the expanded text carries no
                // link, so it stays expanded.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        isExpanded = !isExpanded;
                        updateTextView();
                    }

                    // Left empty so the link keeps the surrounding text's look, without the colour
                    // and underline a default ClickableSpan draws.
                    @Override
                    public void updateDrawState(TextPaint ds) {

                    }
                }, 101, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                postText.setText(spannable);
                // LinkMovementMethod is what passes taps on the TextView to the ClickableSpan.
                postText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                postText.setText(text);
            }
        }
    }

    @NonNull
    @Override
    public PostVHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(context).inflate(R.layout.p_item,viewGroup,false);

        return new PostVHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostVHolder postVHolder, int i) {

        Post post = postList.get(i);


        // Several classrooms are joined with ", " and the last two characters are cut off: for A
        // and B the builder holds "A, B, " and the label reads "A, B". One classroom shows its own
        // name; a null or empty list shows All Classroom.
        if(post.getClassrooms() != null && post.getClassrooms().size()>0) {
            if (post.getClassrooms().size()>1) {
                List<String> classNamesList = new ArrayList<>();
                for (EDOClassroom e : post.getClassrooms()) {
                    classNamesList.add(e.getName());
                }
                StringBuilder sb = new StringBuilder();
                for (String s : classNamesList) {
                    sb.append(s);
                    sb.append(",").append(" ");
                }
                String classNames = sb.toString();
                postVHolder.profileClass.setText(classNames.substring(0, classNames.length() - 2));
            } else {
                for (EDOClassroom e : post.getClassrooms()) {
                    postVHolder.profileClass.setText(e.getName());
                }
            }
        }
        else {
            postVHolder.profileClass.setText("All Classroom");
        }
        String str = "";
        if(post.getPostTitle()!=null) {
            String titleStr;
            try {
                // Takes the title's characters as ISO-8859-1 bytes and decodes those bytes as
                // UTF-8, which turns UTF-8 text that was read as Latin-1 back into its real
                // characters.
                titleStr = new String(post.getPostTitle().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If decoding fails, the title is rendered from an empty string.
                titleStr = "";
            }
            // HTML is parsed twice. The first pass turns escaped markup such as "&lt;b&gt;" into
            // "<b>", and the second pass renders it.
            Spanned spanned = Html.fromHtml(titleStr);
            postVHolder.postTitle.setText(Html.fromHtml(spanned.toString()));
        }
        // A post may have no creator (see below); it shows the default picture, as one whose
        // creator has none.
        Log.d("TAG", "onBindViewHolder: profile pic url is "+(post.getCreatedBy()!=null ? post.getCreatedBy().getProfilePicUrl() : null));
        if(post.getCreatedBy()!=null && post.getCreatedBy().getProfilePicUrl()!=null) {
            // The placeholder shows while the picture loads, and dontAnimate skips Glide's
            // transition so the picture replaces it at once.
            Glide.with(context).load(post.getCreatedBy().getProfilePicUrl()).placeholder(context.getResources().getDrawable(R.drawable.ic_person_black)).dontAnimate().into(postVHolder.profileIcon);
        } else {
            // A recycled holder may still show, or be loading, another creator's picture.
            Glide.with(context).clear(postVHolder.profileIcon);
            postVHolder.profileIcon.setImageResource(R.drawable.ic_person_black);
        }
        // Cleared first so a post without text does not keep the body of the post this holder
        // showed before.
        postVHolder.postText.setText("");
        if(post.getPostText()!=null) {
            try {
                // The same re-decoding as the title; if it fails, str keeps the empty value it was
                // given above.
                str = new String(post.getPostText().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Parsed twice, as the title: escaped markup such as "&lt;b&gt;" is rendered.
            Spanned spanned = Html.fromHtml(Html.fromHtml(str).toString());
            postVHolder.postText.setText(spanned);
            // The holder keeps the twice-parsed text. updateTextView then replaces what was just
            // set, so the collapsed or expanded view shows this text.
            postVHolder.text = spanned;
            postVHolder.updateTextView();
        }
        if( post.getCreatedBy()!=null) {
            postVHolder.profileName.setText(post.getCreatedBy().getName());
            if(post.getCreatedDate()!=null) {
                // The date is set only when both an author and a created date are present.
                postVHolder.profileDate.setText(Utils.convertDate(post.getCreatedDate(), "MMM dd"));
            }
        } else {
            // A recycled holder would show the previous post's author.
            postVHolder.profileName.setText("");
            postVHolder.profileDate.setText("");
        }
        // Every attachment view starts hidden, so a recycled row shows only what this post's files
        // turn back on.
        postVHolder.viewPager.setVisibility(View.GONE);
        postVHolder.dotsIndicator.setVisibility(View.GONE);
        postVHolder.downloadIcon.setVisibility(View.GONE);
        postVHolder.watchVideo.setVisibility(View.GONE);
        if(post.getFiles()!=null){
            List<Files> imagesList = new ArrayList<>();
            // Visibility follows the order of the files. A Video hides the pager, dots and
            // download icon that earlier files turned on, while a later document or image shows
            // its own view again. With several documents, the download icon opens the last one.
            for(Files edoFile : post.getFiles()) {
                if(edoFile.getContentType().equals("Document")) {
                    postVHolder.watchVideo.setVisibility(View.GONE);
                    postVHolder.downloadIcon.setVisibility(View.VISIBLE);
                    postVHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.createToast(context,"Please wait , File is downloading......");
                            // Each click downloads the file captured for this pass of the loop.
                            FileUtils.downloadFileToOpen(edoFile.getDownloadUrl(),context, "/postVideos", null);
                        }
                    });
                }
                else if(edoFile.getContentType().equals("Video")) {
                    postVHolder.viewPager.setVisibility(View.GONE);
                    postVHolder.dotsIndicator.setVisibility(View.GONE);
                    postVHolder.downloadIcon.setVisibility(View.GONE);
                    postVHolder.watchVideo.setVisibility(View.VISIBLE);
                    postVHolder.watchVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (edoFile.getDownloadUrl() != null) {
                                // Any URL containing youtube.com is treated as YouTube; every
                                // other URL goes to VideoTestActivity under the url extra.
                                if (edoFile.getDownloadUrl().contains("youtube.com")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + extractYTId(edoFile.getDownloadUrl())));
                                    // resolveActivity returns null when no installed app handles
                                    // the vnd.youtube scheme.
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    } else {
                                        // youtube is not installed.Will be opened in web browser
                                        Intent intentYoutube = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + extractYTId(edoFile.getDownloadUrl())));
                                        context.startActivity(intentYoutube);
                                    }
                                }
                                else {
                                    Intent intent =  new Intent(context, VideoTestActivity.class);
                                    intent.putExtra("url", edoFile.getDownloadUrl());
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                }
                else {
                    postVHolder.viewPager.setVisibility(View.VISIBLE);
                    postVHolder.dotsIndicator.setVisibility(View.VISIBLE);
                    imagesList.add(edoFile);
                }
            }
            // Only files that are neither Document nor Video reach this list. A fresh ImageAdapter
            // is set on the pager at each bind, and the dots are attached after the adapter is
            // set.
            ImageAdapter adapter = new ImageAdapter(imagesList,context);
            postVHolder.viewPager.setAdapter(adapter);
            postVHolder.dotsIndicator.attachTo(postVHolder.viewPager);
            adapter.notifyDataSetChanged();
        }
    }
    private static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(
                "^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()){
            vId = matcher.group(1);
        }
        return vId;
    }
    @Override
    public int getItemCount() {
        // Reads the list passed to the constructor at each call.
        return postList.size();
    }
}
