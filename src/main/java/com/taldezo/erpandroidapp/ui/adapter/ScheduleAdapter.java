/*
 * Binds schedule entries into rows showing title, start and end times, classroom name, an
 * attendance icon and a nested list of goals. Each holder sets up its own inner RecyclerView once
 * in its constructor, and every bind gives that list a new GoalsAdapter for the entry's goals.
 * setmDataset swaps the backing list and redraws every row, while getmDataset returns the same
 * list reference the adapter holds.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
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

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    /**
     * Static, so one value is shared by every ScheduleAdapter instance.
     */
    public static Integer selectedPosition;
    private List<Schedule> mDataset;

    public List<Schedule> getmDataset() {
        return mDataset;
    }

    public ScheduleAdapter(List<Schedule> examList) {
        this.mDataset = examList;
    }


    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout scheduleItemLayout;
        private TextView title;
        private TextView startsAt;
        private Context ctx;
        private TextView subject;
        private TextView endsAt;
        private ImageView presenty;
        private TextView topicsLabel;
        private RecyclerView goalsRv;
        private GoalsAdapter adapter;

        public ScheduleViewHolder(View itemView, Context ctx) {
            super(itemView);
            scheduleItemLayout = itemView.findViewById(R.id.scheduleItemLayout);
            title = itemView.findViewById(R.id.scheduleNameTextView);
            startsAt = itemView.findViewById(R.id.scheduleStartsAtTextView);
            endsAt = itemView.findViewById(R.id.scheduleEndsAtTextView);
            subject = itemView.findViewById(R.id.scheduleSubjectTextView);
            presenty = itemView.findViewById(R.id.schedulePresenty);
            topicsLabel = itemView.findViewById(R.id.txtScheduleTopics);
            this.ctx = ctx;
            goalsRv = itemView.findViewById(R.id.goalsRv);
            // The inner list is set up here, once per holder, so that rebinding a recycled row
            // only has to swap its adapter.
            Utils.setupRecyclerView(goalsRv, this.ctx);
        }

        private void bind(final Schedule schedule, int pos) {
            title.setText(schedule.getTitle());
            startsAt.setText(schedule.getStartsAt());
            endsAt.setText(schedule.getEndsAt());
            if (schedule.getClassroom() != null) {
                subject.setText(schedule.getClassroom().getName());
            }

            // Attendance has three states: null hides the icon, true shows the present icon and
            // false shows the absent icon.
            if (schedule.getPresent() != null) {
                presenty.setVisibility(View.VISIBLE);
                if (schedule.getPresent()) {
                    presenty.setImageResource(R.drawable.ic_baseline_student_present_24);
                } else {
                    presenty.setImageResource(R.drawable.ic_baseline_student_absent_24);
                }
            } else {
                presenty.setVisibility(View.GONE);
            }


            // A null or empty goal list hides both the topics label and the inner list, so a
            // recycled row does not show the previous entry's goals.
            if (schedule.getGoals() != null && schedule.getGoals().size() > 0) {
                // A fresh adapter per bind ties the inner list to the current entry's goals and
                // not to those of a row this holder showed before.
                adapter = new GoalsAdapter(schedule.getGoals());
                goalsRv.setAdapter(adapter);
                goalsRv.setVisibility(View.VISIBLE);
                topicsLabel.setVisibility(View.VISIBLE);
            } else {
                topicsLabel.setVisibility(View.GONE);
                goalsRv.setVisibility(View.GONE);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ScheduleAdapter.ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate the custom layout
        View assignmentView = inflater.inflate(R.layout.schedule_item, parent, false);

        return new ScheduleAdapter.ScheduleViewHolder(assignmentView, context);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        holder.bind(mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null dataset gives zero rows.
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * Replaces the backing list and redraws every row, so there is no need to notify separately.
     */
    public void setmDataset(List<Schedule> mDataset) {
        this.mDataset = mDataset;
        notifyDataSetChanged();
    }

}
