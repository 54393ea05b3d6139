/*
 * Binds each Exam into a report card with its title, start time, question count, total marks,
 * rank, score and topper score, plus a horizontal nested list of per-subject results. Each
 * optional line is shown with its text or hidden with GONE. Because both branches set visibility,
 * a recycled row never shows the previous exam's line. The Context given to the constructor
 * supplies the drawables, colours and nested layout manager.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyPerformanceAdapter extends RecyclerView.Adapter<MyPerformanceAdapter.MyPerformanceViewHolder>
{

    /**
     * The constructor replaces this empty list with its argument, which may be null; getItemCount
     * treats null as zero rows.
     */
    List<Exam> pList = new ArrayList<>();
    Context ctx;
    public MyPerformanceAdapter(List<Exam> pList, Context ctx)
    {
        this.pList = pList;
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public MyPerformanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.performance_layout,parent,false);
        return new MyPerformanceViewHolder(v, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull MyPerformanceViewHolder holder, int position)
    {
        Exam report = pList.get(position);
        holder.testTitle.setText(report.getName());
        holder.testDate.setText(Utils.convertDate(report.getStartDate(),"MMM dd HH:mm"));

        if(report.getNoOfQuestions() != null)
        {
            holder.testTotalQuestion.setText(report.getNoOfQuestions()+" questions");
            holder.testTotalQuestion.setVisibility(View.VISIBLE);
        }else
        {
            holder.testTotalQuestion.setVisibility(View.GONE);
        }

        if(report.getTotalMarks() != null)
        {
            holder.testTotalMarks.setText(report.getTotalMarks()+" marks");
            holder.testTotalMarks.setVisibility(View.VISIBLE);
        }else
        {
            holder.testTotalMarks.setVisibility(View.GONE);
        }

        // The rank needs both the rank and the number of students who appeared, e.g. rank 3 of 40
        // shows "Rank :3 / 40".
        if(report.getRank() != null && report.getAnalysis() != null && report.getAnalysis().getStudentsAppeared() != null)
        {
            holder.testTotalRank.setVisibility(View.VISIBLE);
            holder.testTotalRank.setText("Rank :"+ report.getRank()+" / "+report.getAnalysis().getStudentsAppeared());
        }else
        {
            holder.testTotalRank.setVisibility(View.GONE);
        }


        // A missing score marks the student absent, shown as "AB" in white on the absent
        // background, even when total marks are known.
        if(report.getScore() == null)
        {
            holder.testTotalScore.setBackground(ctx.getResources().getDrawable(R.drawable.absent_student));
            holder.testTotalScore.setText("AB");
            holder.testTotalScore.setVisibility(View.VISIBLE);
            holder.testTotalScore.setTextColor(ctx.getResources().getColor(R.color.white));
        }else if(report.getScore() != null && report.getTotalMarks() != null){

            holder.testTotalScore.setBackground(ctx.getResources().getDrawable(R.drawable.percentage));
            holder.testTotalScore.setVisibility(View.VISIBLE);
            // Rounds the score to two decimals: 45.678 times 100 gives 4567.8, which rounds to
            // 4568, and dividing by 100f gives 45.68, shown as "45.68/60". A whole score prints
            // with ".0", e.g. "45.0/60".
            holder.testTotalScore.setText(String.valueOf(Math.round(report.getScore().floatValue() * 100.0f)/100f)+"/"+report.getTotalMarks());
        }else
        {
            holder.testTotalScore.setVisibility(View.GONE);
        }

        // The topper line shares the exam's total marks, e.g. "Topper: 58 / 60".
        if(report.getTotalMarks() != null && report.getAnalysis() != null && report.getAnalysis().getTopScore() != null)
        {
            holder.testTopperScore.setText("Topper: " + report.getAnalysis().getTopScore()+" / "+report.getTotalMarks());
            holder.testTopperScore.setVisibility(View.VISIBLE);
        }else holder.testTopperScore.setVisibility(View.GONE);

        // Each bind builds a fresh horizontal layout manager for the nested list, so rows scroll
        // sideways independently of the outer list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx,RecyclerView.HORIZONTAL, false);
        holder.subjectRCV.setLayoutManager(layoutManager);
        // The subject list gets a new ReportSubjectAdapter on each bind, so a recycled row always
        // shows the current exam's subjects.
        if(report.getAnalysis() != null && report.getAnalysis().getSubjectAnalysis() != null) {
            holder.subjectRCV.setAdapter(new ReportSubjectAdapter(
                    report.getAnalysis().getSubjectAnalysis(), ctx));
            holder.subjectRCV.getAdapter().notifyDataSetChanged();
            holder.subjectRCV.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.subjectRCV.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount()
    {
        // A null exam list gives zero rows instead of failing.
        if(pList == null) return 0;
        return pList.size();
    }

    /**
     * Caches the card's eight views, looked up once when the row is inflated.
     */
    public class MyPerformanceViewHolder extends RecyclerView.ViewHolder
    {
        TextView testDate;
        TextView testTitle;
        TextView testTotalMarks;
        TextView testTotalQuestion;
        TextView testTotalRank;
        TextView testTopperScore;
        TextView testTotalScore;
        RecyclerView subjectRCV;

        public MyPerformanceViewHolder(@NonNull View itemView, Context context)
        {
            super(itemView);
            testDate = itemView.findViewById(R.id.test_date);
            testTitle = itemView.findViewById(R.id.test_name);
            testTotalMarks =  itemView.findViewById(R.id.test_total_marks);
            testTotalQuestion = itemView.findViewById(R.id.test_total_que);
            testTotalRank = itemView.findViewById(R.id.test_rank);
            testTopperScore = itemView.findViewById(R.id.test_topper);
            testTotalScore = itemView.findViewById(R.id.test_total_score);
            subjectRCV = itemView.findViewById(R.id.subject_rcv);
        }
    }

}
