/*
 * Shows a list of LiveConnectivity entries, each row holding the entry's name and a red square
 * with the name's first letter. The adapter keeps the list reference it is given and changes it in
 * place. addStudent and removeStudent first call findStudent to locate an entry by id, so an id
 * already in the list is not added twice. They then fire single-item notifications, so only the
 * affected row is redrawn.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.LiveConnectivity;

import java.util.ArrayList;
import java.util.List;

public class LiveStudentAdapter extends RecyclerView.Adapter<LiveStudentAdapter.StudentsViewHolder>  {

    /**
     * May be null until the first addStudent call creates a list; every reader checks for null
     * first.
     */
    private List<LiveConnectivity> mDataset;

    public LiveStudentAdapter(List<LiveConnectivity> mDataset)
    {
        this.mDataset = mDataset;
    }

    @NonNull
    @Override
    public StudentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx)
                .inflate(R.layout.live_student_item,parent,false);
        return new StudentsViewHolder(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentsViewHolder holder, int position) {

            holder.bind(mDataset.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data arrives.
        if(mDataset == null) return 0;
        return mDataset.size();
    }

    /**
     * Looks up the row's two views once so that each bind only sets content.
     */
    public static class  StudentsViewHolder extends RecyclerView.ViewHolder
    {
        private Context ctx;
        public TextView studentName;
        public ImageView studentLogo;

        public StudentsViewHolder(View itemView, Context ctx)
        {
            super(itemView);
            this.studentName = itemView.findViewById(R.id.studentNameTextView);
            this.studentLogo =  itemView.findViewById(R.id.studentLogoImageView);
            this.ctx = ctx;
        }

        private void bind(LiveConnectivity student)
        {
            String name =  student.getName();
            // The raw name, even null or empty, goes to the text view; the fallback below only
            // feeds the letter tile.
            studentName.setText(name);
            // The substitution guarantees substring(0,1) has at least one character, e.g. "Asha"
            // gives "A" and an empty name gives "S".
            if(name == null || name.isEmpty()) name = "S";
            TextDrawable drawable = TextDrawable.builder()
                    .buildRect(name.substring(0,1),Color.RED);
            studentLogo.setImageDrawable(drawable);
        }

    }

    /**
     * Scans the list in order and returns the index of the first entry whose id equals the
     * student's, or -1. For ids [7, 9, 4], searching for 9 returns 1. A null list, null student or
     * null id always gives -1.
     */
    private int findStudent(LiveConnectivity student)
    {
        if(mDataset == null || student == null || student.getId() == null)
        {
            return  -1;
        }

        int counter = 0;
        for(LiveConnectivity dStudent : mDataset)
        {
            // Entries with a null id are skipped, so they never match.
            if(dStudent.getId() != null && dStudent.getId().equals(student.getId()))
            {
                return counter;
            }
            counter++;
        }

        return -1;
    }

    public void addStudent(LiveConnectivity student)
    {
        // The list is created lazily so a student can be added to an adapter built with null.
        if(mDataset == null)
        {
            mDataset = new ArrayList<>();
        }
        int position = findStudent(student);
        // A student whose id is null never matches, so each such add appends a new row.
        if(position == -1) {
            mDataset.add(student);
            // The new entry was appended, so its position is the last index, size - 1.
            notifyItemInserted(mDataset.size() - 1);
        }
    }

    public void removeStudent(LiveConnectivity student)
    {
        if(mDataset == null) return;
        // Removal goes by id rather than by object identity, so a different object with the same
        // id removes the stored entry.
        int position = findStudent(student);
        if(position != -1) {
            // position is an int, so remove(int) removes by position, and that same position is
            // passed to notifyItemRemoved.
            mDataset.remove(position);
            notifyItemRemoved(position);
        }
    }

}
