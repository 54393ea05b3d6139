/*
 * Binds a list of Post objects to feed rows through a static holder that fills the title, body,
 * author name and date, and shows a download icon or the image area depending on the post's files.
 * setmDataset swaps the list and rebinds every row, and a null list counts as empty. Each holder
 * keeps the parent view's Context for its download click. It also keeps its rendered body in text
 * so that updateTextView can show a Read More preview.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Post;
import com.taldezo.erpandroidapp.domain.service.java.Files;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.List;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostsViewHolder> {

    public static Integer selectedPosition;
    private List<Post> mDataset;

    public List<Post> getmDataset() {
        return mDataset;
    }

    public PostsAdapter(final List<Post> mDataset) {
        this.mDataset = mDataset;
    }

    /**
     * notifyDataSetChanged rebinds every visible row against the new list.
     */
    public void setmDataset(final List<Post> mDataset) {
        this.mDataset = mDataset;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PostsViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int position) {
        // The parent's context is handed to the holder for its toast and download calls.
        Context context = viewGroup.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.p_item, viewGroup, false);
        return new PostsViewHolder(v,context);
    }

    @Override
    public void onBindViewHolder(@NonNull final PostsViewHolder holder, final int position) {
        holder.bind(mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    public static class PostsViewHolder extends RecyclerView.ViewHolder {

        private UserInfo info=new UserInfo();
        private Context ctx;
        private TextView postTitle;
        private ViewPager viewPager;
        private TextView postText;
        private ImageView downloadIcon;
        private DotsIndicator dotsIndicator;
        private TextView profileName;
        private TextView profileClass;
        private TextView profileDate;
        private ImageView profileIcon;
        private boolean isExpanded = false;
        /**
         * Full rendered body that updateTextView reads; it is set just before that call in bind.
         */
        Spanned text;

        public PostsViewHolder(View v,Context ctx) {
            super(v);

            this.ctx = ctx;
            postTitle = v.findViewById(R.id.title);
            viewPager = v.findViewById(R.id.post_view_pager);
            postText = v.findViewById(R.id.text);
            downloadIcon = v.findViewById(R.id.post_download);
            dotsIndicator =  v.findViewById(R.id.dots_indicator);
            profileName = v.findViewById(R.id.post_owner_name);
            profileClass = v.findViewById(R.id.post_classroom);
            profileDate = v.findViewById(R.id.post_date);
            profileIcon = v.findViewById(R.id.post_profile);
        }


        private void bind(final Post s, int position) {

           // The title is shown raw, with no HTML parsing or re-decoding.
           postTitle.setText(s.getPostTitle());

            // Cleared first so a post without text does not keep a recycled row's body; when text
            // is present it is parsed as HTML once.
            postText.setText("");
            if(s.getPostText() !=null && !TextUtils.isEmpty(s.getPostText()))
            {
                postText.setText(Html.fromHtml(s.getPostText()));


                text = Html.fromHtml(s.getPostText());
                updateTextView();
            }
            if(s.getCreatedBy()!=null)
            {
                profileName.setText(s.getCreatedBy().getName());
                if(s.getCreatedDate()!=null) {
                    profileDate.setText(Utils.convertDate(s.getCreatedDate(), "MMM dd"));
                }
            }

            // A recycled holder may show the previous post's document; this post's files show their own.
            downloadIcon.setVisibility(View.GONE);
            if(s.getFiles()!=null)
            {
                // Each file sets the pager, dots and download icon together, so the last file in
                // the list decides which one shows: a URL containing .pdf gets the download icon,
                // and any other URL gets the pager area.
                for(Files edoFile : s.getFiles()) {
                    if (!edoFile.getDownloadUrl().contains(".pdf")) {

                        viewPager.setVisibility(View.VISIBLE);
                        dotsIndicator.setVisibility(View.VISIBLE);
                        downloadIcon.setVisibility(View.GONE);


                    } else {
                        viewPager.setVisibility(View.GONE);
                        dotsIndicator.setVisibility(View.GONE);
                        downloadIcon.setVisibility(View.VISIBLE);
                        // Each click downloads the PDF captured for that pass of the loop; with
                        // several PDFs, the listener from the last one is the one that stays.
                        downloadIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.createToast(ctx,"Please wait , File is downloading......");
                                FileUtils.downloadFileToOpen(edoFile.getDownloadUrl(),ctx, "/postVideos", null);
                            }
                        });
                    }

                }
            }
        }

        /**
         * Follows the same rule as PostAdp: text over 100 characters becomes its first 97 plus
         * "... Read More", and the link covers characters 101 to 109. Tapping it flips isExpanded
         * and redraws the full text.
         */
        private void updateTextView() {
            if (isExpanded) {
                postText.setText(text);
            } else if (text.length() > 100) {
                SpannableString spannable =
                        new SpannableString(text.toString().substring(0, 97) + "... Read More");
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        isExpanded = !isExpanded;
                        updateTextView();
                    }

                    // Left empty so the link is drawn in the text's own style, not as a coloured,
                    // underlined link.
                    @Override public void updateDrawState(TextPaint ds) {}
                }, 101, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                postText.setText(spannable);
                postText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                postText.setText(text);
            }
        }
    }
}
