/*
 * Binds one day's sessions as rows that show title, type, time and an attendance icon. Each row's
 * time, tap action and icon depend on which of conductedAt, startsAt, swipeType and present are
 * set on its Schedule. Time visibility, the row tap listener and icon visibility are reset on each
 * bind, so recycled rows do not carry these over.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.Schedule;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.List;

public class ChildAttendanceAdapter extends RecyclerView.Adapter<ChildAttendanceAdapter.ChildViewHolder> {
    List<Schedule> mDataset;

    /**
     * The schedules list is held as given; a null list shows no rows.
     */
    public ChildAttendanceAdapter(List<Schedule> mDataset){
        this.mDataset = mDataset;
    }

    @Override
    public ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.session_item, parent, false);
        return new ChildViewHolder(v, parent.getContext());

    }

    @Override
    public void onBindViewHolder(final ChildViewHolder holder, int position) {
        // Each listener set below captures this Schedule, so a tap reports the item that was bound
        // when the listener was set.
        final Schedule model = mDataset.get(position);
        holder.sessionTitle.setText(model.getTitle());
        holder.sessionType.setText(model.getType());
        // Time source by priority: conductedAt formatted as HH:mm, else the startsAt string shown
        // unformatted, else the time view is hidden. The tap toast with the full date is attached
        // only when conductedAt exists; a recycled row shows its time again and loses the tap.
        holder.sessionTime.setVisibility(View.VISIBLE);
        if(model.getConductedAt()!=null){
            holder.sessionTime.setText(Utils.convertDate(model.getConductedAt(),"HH:mm"));
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.createToast(holder.itemView.getContext(),
                            "Attendance  Conducted at "+Utils.convertDate(model.getConductedAt(),"MMM dd yyyy HH:mm"));
                }
            });
        }else{
            holder.layout.setOnClickListener(null);
            if(model.getStartsAt()!=null){
                holder.sessionTime.setText(model.getStartsAt());
            }else{
                holder.sessionTime.setVisibility(View.GONE);
            }

        }
        // The hover listener returns false, so hover events are not consumed.
        holder.sessionTitle.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                return false;
            }
        });
        // Only the exact type "Regular" gives the lecture message; any other type is reported as
        // exam attendance.
        holder.sessionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(model.getType().equals("Regular")){
                    Utils.createToast(holder.itemView.getContext(),"This is Regular lecture attendance.");
                }else{
                    Utils.createToast(holder.itemView.getContext(),"This is Exam attendance.");
                }
            }
        });

        // The icon is hidden first, then shown by both branches below, so it always ends up
        // visible after a bind.
        holder.studPresent.setVisibility(View.GONE);
        // A swipe record overrides the earlier time text with conductedAt formatted as " HH:mm",
        // including the leading space, even when the row took its time from startsAt.
        if(model.getSwipeType()!=null){
            holder.studPresent.setVisibility(View.VISIBLE);
            holder.sessionTime.setText(Utils.convertDate(model.getConductedAt()," HH:mm"));
            // Swipe type 1 shows the swipe-in icon and 0 the swipe-right icon; any other value
            // leaves whatever image the recycled view last held.
            if(model.getSwipeType()==1){
                holder.studPresent.setImageResource(R.drawable.swipe_in);
            }else if(model.getSwipeType()==0){
                holder.studPresent.setImageResource(R.drawable.swipe_right);
            }
        }else{
            // Without a swipe type, the present flag picks between the check and the cancel icons.
            holder.studPresent.setVisibility(View.VISIBLE);
            if(model.getPresent()){
                holder.studPresent.setImageResource(R.drawable.check);
            }else{
                holder.studPresent.setImageResource(R.drawable.cancle);
            }

        }

    }

    @Override
    public int getItemCount() {
        if(mDataset == null){
            return 0;
        }else{
            return mDataset.size();
        }
    }

    public class ChildViewHolder extends RecyclerView.ViewHolder {
        TextView sessionTitle;
        TextView sessionTime;
        TextView sessionType;
        ImageView studPresent;
        ConstraintLayout layout;

        public ChildViewHolder(View itemView, final Context context){
            super(itemView);
            sessionTitle = itemView.findViewById(R.id.session_title);
            sessionTime = itemView.findViewById(R.id.session_time);
            sessionType = itemView.findViewById(R.id.session_type);
            studPresent = itemView.findViewById(R.id.attend_checked);
            layout = itemView.findViewById(R.id.child_post_container);
        }
    }

}
