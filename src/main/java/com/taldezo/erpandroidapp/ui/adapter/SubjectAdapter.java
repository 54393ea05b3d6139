/*
 * Shows subjects as chips, each with an optional unread count. A tap toggles a single subject
 * filter and passes it to the hosting ClassworkFragment or DoubtsContentFragment, which then
 * refetches. selectedItem holds the chosen subject id, or 0 for the entry without a subject that
 * is labeled "General". Highlighting in onBindViewHolder reads that same field. setFragment must
 * be called for taps to reach a host.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.SchoolSubject;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsContentFragment;

import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.SubjectView> {
    private List<SchoolSubject> list;
    /**
     * Null means no filter is active.
     */
    private Integer selectedItem;
    private Fragment fragment;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public SubjectAdapter(List<SchoolSubject> list) {
        this.list = list;
    }

    @Override
    public SubjectView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
        return new SubjectView(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectView holder, final int position) {
        SchoolSubject schoolSubject = list.get(position);

        if (schoolSubject.getSubject_name() == null) {
            // An entry without a subject name is shown as the catch-all "General".
            holder.subjectName.setText("General");
        } else {
            holder.subjectName.setText(schoolSubject.getSubject_name());
        }

        if (schoolSubject.getUnreadCount() != null) {
            // The count is appended to the name already set, so Maths with 3 unread reads "Maths
            // (3)".
            holder.subjectName.setText(holder.subjectName.getText() + " (" + schoolSubject.getUnreadCount() + ")");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is used, so the list must not change without
                // a rebind.
                subjectSelected(position);
            }
        });

        // selectedItem holds the selected subject id, with 0 standing for the entry that has no
        // subject. So both a matching id and the no-subject entry with 0 are highlighted, and any
        // other row is cleared.
        if (selectedItem != null) {
            if (selectedItem.equals(schoolSubject.getSubject())) {
                changeBg(holder, false);
            } else if (selectedItem == 0 && schoolSubject.getSubject() == null) {
                changeBg(holder, false);
            } else {
                changeBg(holder, true);
            }
        } else {
            changeBg(holder, true);
            // With nothing selected, the background resource is also reset to the text_label
            // drawable after the tint is cleared.
            holder.subjectName.setBackgroundResource(R.drawable.text_label);
        }
    }

    /**
     * From Lollipop on, the tint switches between accent and none. Before Lollipop the accent
     * background color is set whichever way unvisited points.
     */
    private void changeBg(SubjectView holder, boolean unvisited) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (unvisited) {
                holder.subjectName.setBackgroundTintList(null);
            } else {
                holder.subjectName.setBackgroundTintList(ColorStateList.valueOf(holder.ctx.getResources().getColor(R.color.colorAccent)));
            }
        } else {
            holder.subjectName.setBackgroundColor(holder.ctx.getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Acts as a toggle: while any subject is selected, a tap on any chip clears the selection
     * instead of choosing a new one. The host receives the new selection before its fetch is
     * called, and the list is redrawn afterward so the highlight follows.
     */
    public void subjectSelected(int pos) {
        if (fragment instanceof ClassworkFragment) {
            ClassworkFragment classworkFragment = (ClassworkFragment) fragment;
            if (selectedItem == null) {
                findSubject(pos);
            } else {
                selectedItem = null;
                // Classwork hosts also have their adapter cleared, and the fetch restarts from
                // offset 0 with no filter.
                classworkFragment.clearAdapter();
            }
            classworkFragment.setSelectedSubject(selectedItem);
            classworkFragment.fetchClasswork(null, false, 0);
        } else if (fragment instanceof DoubtsContentFragment) {
            DoubtsContentFragment doubtsFragment = (DoubtsContentFragment) fragment;
            if (selectedItem == null) {
                findSubject(pos);
            } else {
                selectedItem = null;
            }
            doubtsFragment.setSelectedSubject(selectedItem);
            doubtsFragment.fetchDoubts();
        }

        notifyDataSetChanged();
    }

    /**
     * Every pass reads the same position, so the result is the subject id at pos, or 0 when it has
     * none. With an empty list the loop does not run and selectedItem stays null.
     */
    private void findSubject(int pos) {
        //Select the subject at the given position, 0 when it has no subject
        for (int i = 0; i < list.size(); i++) {
            SchoolSubject schoolSubject = list.get(pos);
            selectedItem = schoolSubject.getSubject();
            if (selectedItem == null) {
                selectedItem = 0;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list.
        return list.size();
    }

    public class SubjectView extends RecyclerView.ViewHolder {

        TextView subjectName, subjectCount;
        Context ctx;

        public SubjectView(View itemView, Context ctx) {
            super(itemView);
            this.ctx = ctx;
            subjectName = itemView.findViewById(R.id.subjectNameTextView);
        }
    }
}
