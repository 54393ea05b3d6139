/*
 * Lists notifications, each showing its text passed through Utils.generalFont and its date as "MMM
 * dd HH:mm". Unread items appear in bold black and read items in normal weight using the black2
 * colour. setList swaps in a new list and redraws every row. The constructor's Context supplies
 * the colours.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EDONotification;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotifiactionAdapter extends RecyclerView.Adapter<NotifiactionAdapter.NotificationViewHolder>
{

    private List<EDONotification> nList = new ArrayList<>();
    private Context ctx;

    public NotifiactionAdapter(List<EDONotification> nList, Context ctx)
    {
        this.nList = nList;
        this.ctx = ctx;
    }

    /**
     * Replaces the whole list reference and redraws all rows, since no per-item change positions
     * are known; a null list yields zero rows.
     */
    public void setList(List<EDONotification> nList)
    {
        this.nList = nList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nofication_item,parent,false);
        return new NotificationViewHolder(v, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {

            EDONotification notification = nList.get(position);
            holder.notificationText.setText(Utils.generalFont(notification.getText()));
            holder.notifyDate.setText(Utils.convertDate(notification.getDate(), "MMM dd HH:mm"));
            // Both branches set typeface and colour, so a recycled row that showed an unread item
            // is reset when it shows a read one.
            if(!notification.isRead())
            {
                // Passing null as the typeface keeps the default font and changes only its style.
                holder.notificationText.setTypeface(null, Typeface.BOLD);
                holder.notificationText.setTextColor(ctx.getResources().getColor(R.color.black));
            }else
            {
                holder.notificationText.setTypeface(null, Typeface.NORMAL);
                holder.notificationText.setTextColor(ctx.getResources().getColor(R.color.black2));
            }

    }

    @Override
    public int getItemCount()
    {
        // A null list gives zero rows.
        if(nList == null) return 0;
        return nList.size();
    }

    /**
     * Holds the row's date and text views, looked up once when the row is inflated.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        TextView notifyDate;
        TextView notificationText;

        public NotificationViewHolder(@NonNull View itemView, Context context)
        {
            super(itemView);
            notifyDate = itemView.findViewById(R.id.notify_date);
            notificationText = itemView.findViewById(R.id.notify_text);
        }
    }

}
