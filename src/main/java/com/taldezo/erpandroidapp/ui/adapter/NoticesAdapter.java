/*
 * Shows notices with a title, a description and a start date formatted as "MMM dd". An attachment
 * button appears only when the notice has a file URL. Tapping the button passes that URL and the
 * row's Context to FileUtils.downloadFileToOpen. The adapter only inflates rows and hands each
 * Notice to its holder's bind method, which does all the view work.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Notice;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.List;

public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.NoticeViewHolder> {

    private List<Notice> mDataset;

    public NoticesAdapter(List<Notice> mDataset)
    {
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx)
                .inflate(R.layout.notice_item,parent,false);
        // The parent's Context is kept by the holder so the attachment click handler can start the
        // download.
        return new NoticeViewHolder(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull NoticeViewHolder holder, int position)
    {
        holder.bind(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        if(mDataset == null) return 0;
        return mDataset.size();
    }

    public static class  NoticeViewHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public TextView description;
        private TextView uploadedDate;
        private ImageButton attachment;
        private Context ctx;
        public NoticeViewHolder(@NonNull View itemView, Context ctx)
        {
            super(itemView);
            this.title =  itemView.findViewById(R.id.titleTextView);
            this.description = itemView.findViewById(R.id.descriptionTextView);
            this.uploadedDate = itemView.findViewById(R.id.dateTextView);
            attachment = itemView.findViewById(R.id.attachment);
            this.ctx = ctx;
        }

        private void bind(Notice note)
        {
            this.title.setText(note.getTitle());
            description.setText(note.getDescription());
            uploadedDate.setText(Utils.convertDate(note.getStart_date(), "MMM dd"));
            // Kept in a local so the click listener below can capture this notice's URL rather
            // than read the holder later.
            String file_url = note.getFile_url();
            if(file_url != null)
            {
                // Both branches set the button's visibility and listener, because holders are
                // reused for different notices.
                attachment.setVisibility(View.VISIBLE);
                attachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileUtils.downloadFileToOpen(file_url, ctx, "/notice.", null);
                    }
                });
            }
            else
            {
                // recycled holders must not keep a previous notice's attachment
                attachment.setVisibility(View.GONE);
                attachment.setOnClickListener(null);
            }
        }
    }
}
