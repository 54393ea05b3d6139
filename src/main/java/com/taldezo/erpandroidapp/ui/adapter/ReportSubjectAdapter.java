/*
 * Lists a student's per-subject exam results, one "subject:score" line per entry, and hides any
 * row that lacks a subject or a score.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.ExamStudentSubjectAnalysis;

import java.util.ArrayList;
import java.util.List;

public class ReportSubjectAdapter extends RecyclerView.Adapter<ReportSubjectAdapter.SubjectViewHolder> {
    /**
     * The constructor replaces this empty list, possibly with null, which getItemCount turns into
     * zero rows.
     */
    List<ExamStudentSubjectAnalysis> analysisList = new ArrayList<>();
    Context context;

    public ReportSubjectAdapter(List<ExamStudentSubjectAnalysis> list, Context ctx){
        this.analysisList =list;
        this.context =ctx;
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subject_item, parent, false);
        return new SubjectViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        ExamStudentSubjectAnalysis analysis = analysisList.get(position);
        if (analysis.getSubject() != null && analysis.getScore() != null) {
            // toPlainString keeps scientific notation out of the text, so a score stored as 1E+1
            // shows as "10".
            holder.subName.setText(analysis.getSubject() + ":" + analysis.getScore().toPlainString());
            // A reused row may have been hidden for an entry without a score.
            holder.subName.setVisibility(View.VISIBLE);
        } else {
            holder.subName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of failing.
        return analysisList == null? 0 : analysisList.size();
    }

    public class SubjectViewHolder extends RecyclerView.ViewHolder {
        TextView subName;
        public SubjectViewHolder(View itemView, Context ctx){
            super(itemView);
            subName = itemView.findViewById(R.id.subjectNameTextView);
        }
    }
}
