/*
 * Shows exam section names as rows and, when a row is tapped, moves the exam screen to the first
 * question of that section. The rows show the list passed to the constructor as it is, and the
 * item count is read straight from it. Taps only work after setExam and setActivity have been
 * called: the click handler walks the exam's question list and casts the stored activity to
 * ExamActivity to call goToQuestionNumber. Each row holder keeps the section name text view and
 * the parent's context.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamActivity;

import java.util.List;

public class ExamSectionsAdapter extends RecyclerView.Adapter<ExamSectionsAdapter.SubjectView> {

    private List<String> list;
    private Exam exam;
    private Integer selectedItem;
    private ClassworkFragment fragment;
    private Activity activity;

    public void setExam(Exam exam) {
        this.exam = exam;
    }

    public void setFragment(ClassworkFragment fragment) {
        this.fragment = fragment;

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public ExamSectionsAdapter(List<String> subjects) {
        this.list = subjects;
    }

    @NonNull
    @Override
    public SubjectView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.subject_item, parent, false);
        Context ctx = parent.getContext();
        return new SubjectView(itemView, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectView holder, int position) {
        final String section = list.get(position);
        holder.sectionName.setText(section);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap does nothing until an exam with a non-null question list has been set.
                if (exam != null && exam.getTest() != null) {

                    // i tracks the 1-based position of the current question in the list, for
                    // questions that carry no number of their own. Example: with sections A, A, B,
                    // tapping B reaches the third question with i = 3. If that question has number
                    // 7, the call is goToQuestionNumber(7, false). If it has no number, the call
                    // is goToQuestionNumber(3, true).
                    Integer i = 1;
                    boolean noQuestionNo = true;
                    for (Question ques : exam.getTest()) {
                        if (ques.getSection() != null && ques.getSection().equals(section)) {
                            ExamActivity examActivity = (ExamActivity) activity;
                            Integer questionNo = ques.getQuestionNumber();
                            if(questionNo != null) {
                                i = questionNo;
                                noQuestionNo = false;
                            }
                            examActivity.
                                    goToQuestionNumber(i, noQuestionNo);
                            // Only the first question of the section is used.
                            break;
                        }
                        // The counter only moves past questions of other sections, because a match
                        // leaves the loop first.
                        i++;
                    }

                }
            }
        });

    }

    /**
     * From API 21 on, a selected row clears the tint so the background drawable shows in its own
     * colours, and an unselected row is tinted colorAccent. Below API 21 the background is
     * replaced by solid colorAccent whatever isSelected is.
     */
    private void changeBg(SubjectView holder, boolean isSelected) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isSelected) {
                holder.sectionName.setBackgroundTintList(null);
            } else {
                holder.sectionName.
                        setBackgroundTintList(ColorStateList.valueOf(holder.ctx.getResources()
                                .getColor(R.color.colorAccent)));
            }
        } else {
            holder.sectionName.
                    setBackgroundColor(holder.ctx.getResources().getColor(R.color.colorAccent));
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the inflated row's section name view and the context needed to look up resources.
     */
    public class SubjectView extends RecyclerView.ViewHolder {

        TextView sectionName;
        TextView subjectCount;
        Context ctx;

        public SubjectView(@NonNull View itemView, Context ctx) {
            super(itemView);
            this.ctx = ctx;
            this.sectionName = itemView.findViewById(R.id.subjectNameTextView);


        }

    }

}
