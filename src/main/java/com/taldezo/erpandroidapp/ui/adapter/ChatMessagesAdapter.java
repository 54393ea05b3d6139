/*
 * Shows chat messages with sender, text and a "MMM dd HH:mm" time, all backed by one list. Callers
 * either swap in a new list through setmDataset, which triggers a full refresh, or append single
 * messages through addMessage, which notifies only the new last position.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.ChatMessage;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.MessagesViewHolder> {
    private List<ChatMessage> mDataset;

    /**
     * The list is kept by reference, not copied, so changes the caller makes outside these methods
     * need their own notify call.
     */
    public ChatMessagesAdapter(List<ChatMessage> mDataset) {
        this.mDataset = mDataset;
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
        return new MessagesViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, final int position) {
        final ChatMessage message = mDataset.get(position);
        holder.bind(message);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mDataset == null) {
            return 0;
        } else {
            return mDataset.size();
        }
    }

    /**
     * Returns the index of the first message whose id equals the given message's id, or -1 when
     * none matches or the list is null; for ids [a, b, c], searching for b gives 1.
     */
    private int findMessage(ChatMessage message) {
        if (mDataset == null) {
            return -1;
        }

        int pos = 0;
        for (ChatMessage msg : mDataset) {
            if (msg.getId().equals(message.getId())) {
                return pos;
            }
            pos++;
        }

        return -1;
    }

    public void addMessage(ChatMessage msg) {
        // A null list is replaced by a new one, so adding a message works even before any list has
        // been set.
        if (mDataset == null) {
            mDataset = new ArrayList<>();
        }
        mDataset.add(msg);
        // After the add the new message sits at size minus one, so a list of 3 grows to 4 and
        // position 3 is announced.
        notifyItemInserted(mDataset.size() - 1);
    }


    public void setmDataset(List<ChatMessage> chatMessages){
        this.mDataset = chatMessages;
        notifyDataSetChanged();
    }

    public static class MessagesViewHolder extends RecyclerView.ViewHolder {
        public TextView studentName;
        public TextView message;
        public TextView time;

        private Context ctx;

        public MessagesViewHolder(View itemView, Context ctx) {
            super(itemView);
            studentName = itemView.findViewById(R.id.messageFromTextView);
            message = itemView.findViewById(R.id.messageTextView);
            time = itemView.findViewById(R.id.messageTimeTextView);
            this.ctx = ctx;
        }

        private void bind(ChatMessage message) {
            studentName.setText(message.getFrom());
            this.message.setText(message.getText());
            if (message.getTimestamp() != null)
                time.setText(Utils.convertDate(message.getTimestamp().toDate(), "MMM dd HH:mm"));
        }
    }
}
