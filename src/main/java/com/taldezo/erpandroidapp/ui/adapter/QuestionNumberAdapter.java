/*
 * Shows one numbered chip per exam question and colors each one by its state. The states are
 * current, flagged, solved, visited and unvisited, or, in display-only mode, flagged and scored.
 * Tapping a chip moves the hosting ExamActivity to that question. onBindViewHolder picks the color
 * using isQuestionSolved and paints it through changeBg. The setters for the current question and
 * display mode do not refresh the list, so the caller has to notify the adapter after changing
 * them. updateFileCount edits the Question objects in the list the adapter was built with, then
 * redraws every row.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.ComplexOption;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.util.Utils;

import java.math.BigDecimal;
import java.util.List;

public class QuestionNumberAdapter extends RecyclerView.Adapter<QuestionNumberAdapter.QuestionNumberView> {
    private List<Question> list;
    private Integer selectedItem;
    private Activity activity;
    /**
     * Zero-based index of the question on screen; a value of 2 highlights the chip whose number is
     * 3.
     */
    private Integer currentQuestion;
    private ClassworkFragment fragment;
    /**
     * When true, chips are colored by marks for a result view instead of by answering progress,
     * and the flag is also passed along when navigation is logged.
     */
    private boolean displayOnly;

    public void setCurrentQuestion(Integer currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public void setDisplayOnly(boolean displayOnly) {
        this.displayOnly = displayOnly;
    }

    public void setFragment(ClassworkFragment fragment) {
        this.fragment = fragment;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public QuestionNumberAdapter(List<Question> list) {
        this.list = list;
    }

    @Override
    public QuestionNumberView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_number_item, parent, false);
        Context ctx = parent.getContext();
        return new QuestionNumberView(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionNumberView holder, final int pos) {
        final Question question = list.get(pos);
        // Rows use the stored question number rather than the position, so numbering survives
        // lists that skip or reorder numbers.
        Integer questionNumber = question.getQuestionNumber();
        //Fall back to the position based number if the question number is not set
        if (questionNumber == null) {
            questionNumber = pos + 1;
        }
        holder.questionNumber.setText(Utils.toString(questionNumber, null));
        holder.questionNumber.setTextColor(Color.WHITE);

        // Both sides unbox to int, so this is a numeric comparison; the current chip wins over
        // every other state and gets accent-colored text.
        if (currentQuestion != null && (currentQuestion+1) == questionNumber) {
            changeBg(holder, false, R.color.question_current);
            holder.questionNumber.setTextColor(holder.ctx.getResources().getColor(R.color.colorAccent));
        } else {
            // Precedence while answering is flagged, then solved, then visited, then unvisited; a
            // flagged question that is also solved still shows the flag color.
            if (!displayOnly) {
                //If answer is marked as flagged set the appropriate color
                if(question.getFlagged() != null && question.getFlagged() == 1) {
                    changeBg(holder, false, R.color.colorPrimary);
                } else if (isQuestionSolved(question)) {
                    changeBg(holder, false, R.color.colorAccent);
                } else if (question.isVisited()) {
                    changeBg(holder, false, R.color.question_visited);
                } else {
                    changeBg(holder, true, 0);
                }
            } else {
                if(question.getFlagged() != null && question.getFlagged() == 1) {
                    changeBg(holder, false, R.color.colorPrimary);
                } else if (isQuestionSolved(question) && question.getMarks() != null) {
                    //If marks are zero or negative
                    if (question.getMarks().compareTo(BigDecimal.ZERO) <= 0) {
                        changeBg(holder, false, R.color.question_visited);
                    } else {
                        changeBg(holder, false, R.color.colorAccent);
                    }
                } else {
                    changeBg(holder, true, 0);
                }
            }
        }

        // The anonymous listener can only capture an effectively final copy of the possibly
        // reassigned number.
        final Integer questionNo = questionNumber;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under any other host, or when setActivity was never called, a tap does nothing.
                if (activity instanceof ExamActivity) {
                    ExamActivity exActivity = (ExamActivity)activity;
                    exActivity.goToQuestionNumber(questionNo, false);
                    // Navigation has already happened by this point, so a failure while logging
                    // the activity is printed and does not undo the move.
                    try {
                        ExamActivity.saveTestActivity("Navigate", exActivity.getExamId(), exActivity.getProfile().getId(), holder.ctx, question, displayOnly, exActivity.getProfile().getUniversalToken());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Solved means any one of three things: a non-empty answer string (null and "" both count as
     * empty), a selected match option, or at least one uploaded file.
     */
    public static boolean isQuestionSolved(Question question) {
        return !TextUtils.isEmpty(question.getAnswer()) || isMatchSolved(question) || isDescriptiveSolved(question);
    }

    /**
     * A null or zero upload count counts as not solved.
     */
    private static boolean isDescriptiveSolved(Question question) {
        return question != null && question.getFilesUploaded() != null && question.getFilesUploaded() > 0;
    }

    /**
     * Searches the match options under each complex option and stops at the first selected one;
     * null or empty option lists count as no selection.
     */
    private static boolean isMatchSolved(Question question) {
        if (question.getComplexOptions() != null && question.getComplexOptions().size() > 0) {
            for (ComplexOption complexOption : question.getComplexOptions()) {
                if (complexOption.getMatchOptions() != null && complexOption.getMatchOptions().size() > 0) {
                    for (ComplexOption option : complexOption.getMatchOptions()) {
                        if (option.isSelected()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * From Lollipop on, only the background tint changes, and clearing it for unvisited brings
     * back the layout's own drawable. On older versions the whole background is replaced with a
     * solid color, using the unvisited color resource in place of the passed color.
     */
    private void changeBg(QuestionNumberView holder, boolean unvisited, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(unvisited) {
                holder.questionNumber.setBackgroundTintList(null);
            } else {
                holder.questionNumber.setBackgroundTintList(ColorStateList.valueOf(holder.ctx.getResources().getColor(color)));
            }
        } else {
            if(unvisited) {
                holder.questionNumber.setBackgroundColor(holder.ctx.getResources().getColor(R.color.unvisited));
            } else {
                holder.questionNumber.setBackgroundColor(holder.ctx.getResources().getColor(color));
            }
        }
    }

    /**
     * Finds the question by id and stores the new upload count, which can change whether the chip
     * counts as solved. Only when a question was actually updated is the list redrawn.
     */
    public void updateFileCount(int questionId, Integer uploadedFilesCount) {
        if (list != null && list.size() > 0) {
            boolean found = false;
            int i = 0;
            for (Question question : list) {
                // The Integer id is unboxed against the int argument; a null id never matches.
                if (question.getQn_id() != null && question.getQn_id() == questionId) {
                    //Only update if the old count differs from the updated count
                    if (question.getFilesUploaded() != uploadedFilesCount) {
                        question.setFilesUploaded(uploadedFilesCount);
                        System.out.println("Uploaded files count for " + questionId + " as " + uploadedFilesCount);
                        found = true;
                        break;
                    }
                }
                // i ends as the index of the updated row and is only used in the log line.
                i++;
            }

            if (found) {
                System.out.println("Updating view " + i);
                // The whole list is redrawn rather than only row i.
                this.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Unlike updateFileCount, this needs a non-null list.
        return list.size();
    }

    /**
     * Keeps the parent's context so changeBg and the current-chip text color can resolve color
     * resources.
     */
    public class QuestionNumberView extends RecyclerView.ViewHolder {
        TextView questionNumber;
        Context ctx;
        public QuestionNumberView(View itemView, Context ctx) {
            super(itemView);
            this.ctx = ctx;
            questionNumber = itemView.findViewById(R.id.questionNumberSmallTextView);
        }
    }
}
