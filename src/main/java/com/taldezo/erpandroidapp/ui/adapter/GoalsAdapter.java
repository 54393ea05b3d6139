/*
 * Shows goals as rows, each with a title built from the chapter name and the assignee's name, and
 * a status icon. The icon is a check for goals whose status is "Completed" in any letter case and
 * a pending icon otherwise. setmDataset replaces the list and redraws every row, and a null list
 * gives zero rows. All drawing happens in the holder's bind, which resets the title and icon first
 * so recycled rows carry nothing over.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Goals;

import java.util.List;

public class GoalsAdapter extends RecyclerView.Adapter<GoalsAdapter.GoalViewHolder>
{

    private List<Goals> mDataset;
    public static Integer selectedPosition;

    public List<Goals> getmDataset() {
        return mDataset;
    }

    public GoalsAdapter(List<Goals> goals) {
        this.mDataset = goals;
    }

    public void setmDataset(List<Goals> mDataset) {
        this.mDataset = mDataset;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx).
                inflate(R.layout.goal_item, parent, false);
        return new GoalViewHolder(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position) {

        holder.bind(mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class GoalViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ConstraintLayout goalItemLayout;
        private ImageView status;
        private Context ctx;

        public GoalViewHolder(View itemView, Context ctx) {
            super(itemView);
            goalItemLayout = itemView.findViewById(R.id.goalItemLayout);
            title = itemView.findViewById(R.id.goalNameTextView);
            status = itemView.findViewById(R.id.goalStatusImageView);
            this.ctx = ctx;
        }

        private void bind(final Goals data, final int position) {
            // The title is cleared first, so a goal with no chapter or a blank chapter name shows
            // an empty title.
            this.title.setText("");
            if(data.getChapter() != null) {
                if(!TextUtils.isEmpty(data.getChapter().getChapterName())) {
                    this.title.setText(data.getChapter().getChapterName());
                    // The assignee is only appended after a non-empty chapter name. Example:
                    // chapter "Algebra" with an assignee shows "Algebra by " followed by that
                    // name, while a goal with only an assignee stays blank.
                    if(data.getAssignedToName() != null){
                        this.title.setText(title.getText() +" by " + data.getAssignedToName());
                    }
                }
            }
           // The pending icon is the default for a null status or any value other than
           // "Completed", ignoring case.
           status.setImageResource(R.drawable.ic_pending_icon);
            if(data.getStatus() != null) {
                if(data.getStatus().equalsIgnoreCase("Completed")) {
                    status.setImageResource(R.drawable.ic_baseline_student_present_24);
                }
            }
        }

    }
}
