/*
 * Shows one exam's question numbers in a seven-column grid, an optional horizontal list of
 * sections, and counts of the questions in each state. reloadData reads the exam afresh from
 * shared preferences under "Exam-" plus examId and builds new adapters each time; onResume calls
 * it with no current question, and callers can pass a question number. When the exam's result is
 * shown, the grid becomes display-only and the counts switch to not solved, correct and not
 * correct. setSummaryParameters and showResult are static and take the views and the exam as
 * arguments, and updateQuestion passes file-upload counts to the grid adapter.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.ui.adapter.ExamSectionsAdapter;
import com.taldezo.erpandroidapp.ui.adapter.QuestionNumberAdapter;
import com.taldezo.erpandroidapp.util.Utils;

/**
 * Tab showing the question number grid and the question summary counts
 */
public class ExamQuestionSummaryTabFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_EXAM_ID = "exam_id";

    private PageViewModel pageViewModel;
    private RecyclerView questionsRecyclerView;
    private QuestionNumberAdapter adapter;
    private TextView visitedCount;
    private TextView unvisitedCount;
    private TextView solvedCount;
    private TextView reviewedCount;
    private TextView totalQuestions;
    private TextView visitedLabel;
    private TextView unvisitedLabel;
    private TextView solvedLabel;
    private Exam exam;
    /**
     * Set directly by newInstance and read again from the arguments in onCreate; it forms the
     * shared preferences key of the stored exam.
     */
    private Integer examId;
    private String currentAnswer;
    private Integer currentQuestion;
    private ExamSectionsAdapter sectionsAdapter;
    private RecyclerView sectionsRecyclerView;

    public ExamQuestionSummaryTabFragment() {
    }

    /**
     * The section index and the exam id go into the arguments bundle, so a fragment the system
     * recreates has them too.
     */
    public static ExamQuestionSummaryTabFragment newInstance(int index, Integer examId) {

        ExamQuestionSummaryTabFragment fragment =  new ExamQuestionSummaryTabFragment();
        fragment.setExamId(examId);

        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putInt(ARG_EXAM_ID, examId);
        fragment.setArguments(bundle);

        return fragment;

    }

    public void setExamId(Integer examId) {
        this.examId = examId;
    }

    public Exam getExam() { return exam; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Section index 1 is used when the fragment has no arguments.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            examId = getArguments().getInt(ARG_EXAM_ID);
        }
        pageViewModel.setIndex(index);

    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exam_summary, container, false);
        questionsRecyclerView = root.findViewById(R.id.questionSummaryRecyclerView);
        // Seven question numbers per row.
        questionsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));

        sectionsRecyclerView = root.findViewById(R.id.sectionsRecyclerView);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        sectionsRecyclerView.setLayoutManager(horizontalLayoutManagaer);

        visitedCount = root.findViewById(R.id.visitedCountTextView);
        unvisitedCount = root.findViewById(R.id.notVisitedCountTextView);
        solvedCount = root.findViewById(R.id.solvedCountTextView);
        reviewedCount = root.findViewById(R.id.reviewedCountTextView);
        totalQuestions = root.findViewById(R.id.totalQuestionsTextView);
        visitedLabel = root.findViewById(R.id.visitedLabelTextView);
        unvisitedLabel = root.findViewById(R.id.notVisitedLabelTextView);
        solvedLabel = root.findViewById(R.id.solvedLabelTextView);
        // Reset here, then replaced by null when onResume calls reloadData.
        currentQuestion=0;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes the grid and counts follow the exam copy stored in
        // shared preferences; null means no current question.
        reloadData(null);
    }

    /**
     * When no exam is stored under the key, nothing is rebuilt and the views keep what they showed
     * before.
     */
    public void reloadData(Integer questionNumber) {

        currentQuestion = questionNumber;
        exam = Utils.getSharedPrefsJson(getContext(), Exam.class,"Exam-"+ examId);

        if (exam != null) {

            // The section list is only filled and shown when the exam has sections; once shown,
            // nothing here hides it again.
            if( exam.getSections() != null && exam.getSections().size() > 0 ) {
                sectionsAdapter = new ExamSectionsAdapter(exam.getSections());
                sectionsAdapter.setActivity(this.getActivity());
                sectionsRecyclerView.setAdapter(sectionsAdapter);
                sectionsRecyclerView.setVisibility(View.VISIBLE);
                sectionsAdapter.setExam(exam);
            }

            adapter = new QuestionNumberAdapter(exam.getTest());
            adapter.setCurrentQuestion(questionNumber);
            // With the result shown the grid is marked display-only through setDisplayOnly.
            if(showResult(exam)) {
                adapter.setDisplayOnly(true);
            }
            adapter.setActivity(this.getActivity());
            questionsRecyclerView.setAdapter(adapter);
            // The counts need the question list, since setSummaryParameters reads its size first.
            if (exam.getTest() != null) {
                setSummaryParameters(exam, visitedCount, solvedCount, unvisitedCount, reviewedCount, totalQuestions, unvisitedLabel, solvedLabel, visitedLabel, null );
            }
        }

    }

    public static void setSummaryParameters(Exam exam, TextView visitedCount, TextView solvedCount,
                                            TextView unvisitedCount, TextView reviewedCount,
                                            TextView totalQ
            , TextView unvisitedLabel, TextView solvedLabel, TextView visitedLabel, String section) {

        // Starts as the size of the full list; the answering branch below replaces it with the
        // number of questions that pass the section filter.
        Integer totalQuestions = Integer.valueOf(exam.getTest().size());
        /****
         * If the result is shown, the counts come from the analysis: not solved = total - solved count,
         correct count, not correct = solved - correct count, and the flagged count.
         ***********/
        if( showResult(exam)) {

            // Each count is set only when its inputs are non-null, so a missing value leaves the
            // view's previous text. Example: 20 questions, 15 solved, 12 correct give Not Solved
            // 5, Correct 12 and Not correct 3.
            if(exam.getSolvedCount() != null  ) {
                unvisitedCount.setText(Utils.toString(Integer.valueOf(exam.getTest().size() - exam.getSolvedCount()), null));
            }
            // All three labels are changed together, but only when unvisitedLabel is passed in.
            if( unvisitedLabel != null) {
                unvisitedLabel.setText("Not Solved");
                solvedLabel.setText("Correct");
                visitedLabel.setText("Not correct");
            }
            solvedCount.setText(Utils.toString(exam.getCorrectCount(), null)); // Setting correct count in the solved count for review
            if( exam.getSolvedCount() != null && exam.getCorrectCount() != null) {
                visitedCount.setText(Utils.toString(Integer.valueOf(exam.getSolvedCount() - exam.getCorrectCount()), null));  // Remaining Not correct questions
            }
            reviewedCount.setText(Utils.toString(exam.getFlaggedCount(), null));  // Flagged questions count

        } else {

            Integer visitedCountVal = Integer.valueOf(0);
            Integer solvedCountVal = Integer.valueOf(0);
            Integer unvisitedCountVal = Integer.valueOf(0);
            Integer reviewedCountVal = Integer.valueOf(0);

            Integer totalQuestionsVal = Integer.valueOf(0);

            for (Question question : exam.getTest()) {
                 // A null section counts every question, and a question without a section is
                 // counted under any section filter. Example: with section "A", 4 questions in A
                 // and 1 with no section give a total of 5.
                 if(section != null && question.getSection() != null && !question.getSection().equals(section)) {
                     continue;
                 }
                // The checks run in order, flagged before solved before visited, so each question
                // lands in exactly one count; a flagged question that is also solved counts only
                // as reviewed.
                if (question.getFlagged() != null  && question.getFlagged().intValue() == 1) {
                    reviewedCountVal++;
                } else if (QuestionNumberAdapter.isQuestionSolved(question)) {
                    solvedCountVal++;
                } else if (question.isVisited()) {
                    visitedCountVal++;
                } else {
                    unvisitedCountVal++;
                }
                totalQuestionsVal++;
            }

            visitedCount.setText(Utils.toString(visitedCountVal,null));
            solvedCount.setText(Utils.toString(solvedCountVal,null));
            reviewedCount.setText(Utils.toString(reviewedCountVal,null));
            unvisitedCount.setText(Utils.toString(unvisitedCountVal,null));
            totalQuestions = totalQuestionsVal;
        }

        totalQ.setText("Total " + totalQuestions + " questions");

    }

    /**
     * True only when an analysis exists and the show-result value is exactly "Y", compared
     * case-sensitively.
     */
    public static boolean showResult(Exam exam) {
        return exam.getAnalysis() != null && exam.getShowResult() != null && exam.getShowResult().equals("Y");
    }

    /**
     * Any exception, including the one thrown when no grid adapter has been built yet, is printed
     * and ignored.
     */
    public void updateQuestion(int questionId, Integer filesUploaded) {
        try {
            adapter.updateFileCount(questionId, filesUploaded);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
