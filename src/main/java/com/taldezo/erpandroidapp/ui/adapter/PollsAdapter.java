/*
 * Shows a list of Poll objects in a RecyclerView and lets the viewer act on each one, based on the
 * role in the profile set on the adapter. onCreateViewHolder inflates a row. onBindViewHolder
 * first has the holder's bind fill in text, visibility, the countdown and any earlier answer from
 * the Poll, then wires the buttons: a teacher sees per-option percentages and can end or archive a
 * poll, while a student picks options and submits an answer. Writes go through the Firestore
 * collection given to setPollsRef, so setProfile and setPollsRef must be called before any button
 * is used. Outside code keeps the list current through addPoll, updatePoll, updateAnswer and
 * setmDataset, which match polls by their id.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.SetOptions;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Poll;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollsViewHolder> {

    /**
     * Backing list. It may be null until setmDataset or addPoll supplies one, and a student's
     * close button removes entries from it directly.
     */
    private List<Poll> mDataset;
    /**
     * Viewer profile. Its type picks the teacher or student wiring, and its id names the answer
     * document a student writes.
     */
    private UserInfo profile;
    /**
     * Polls collection. Each poll is the document named by its poll id, and student answers sit in
     * that document's "answers" subcollection.
     */
    private CollectionReference ref;

    public void setProfile(UserInfo profile) {
        this.profile = profile;
    }

    public void setPollsRef(CollectionReference ref) {
        this.ref = ref;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class PollsViewHolder extends RecyclerView.ViewHolder {

        public TextView question;
        public ImageView questionImage;
        public TextView option1;
        private TextView answerResult;
        public TextView option2;
        public TextView option3;
        public TextView option4;
        public TextView correctAnswer;
        public TextView pollStatus;
        public TextView time;

        public EditText numericInput;

        public ConstraintLayout option1Layout;
        public ConstraintLayout option2Layout;
        public ConstraintLayout option3Layout;
        public ConstraintLayout option4Layout;
        public ConstraintLayout solutionLayout;

        private boolean solved;
        /**
         * Countdown running for the poll currently bound to this holder; it is kept so a later
         * bind can stop it.
         */
        private CountDownTimer timer;

        private TextView actionButton;
        private TextView closeButton;

        /**
         * Context of the parent list, used for colors and toasts.
         */
        private Context ctx;

        public PollsViewHolder(View v, Context ctx) {
            super(v);

            question = v.findViewById(R.id.questionTextTextView);
            questionImage = v.findViewById(R.id.questionImageView);

            option1 = v.findViewById(R.id.option1ValueTextView);
            option2 = v.findViewById(R.id.option2ValueTextView);
            option3 = v.findViewById(R.id.option3ValueTextView);
            option4 = v.findViewById(R.id.option4ValueTextView);

            numericInput = v.findViewById(R.id.numberInputTextView);

            time = v.findViewById(R.id.pollTimeLeftTextView);

            option1Layout = v.findViewById(R.id.option1Layout);
            option2Layout = v.findViewById(R.id.option2Layout);
            option3Layout = v.findViewById(R.id.option3Layout);
            option4Layout = v.findViewById(R.id.option4Layout);

            solutionLayout = v.findViewById(R.id.solutionLayout);

            correctAnswer = v.findViewById(R.id.correctAnswerTextView);
            answerResult = v.findViewById(R.id.marksTextView);
            pollStatus = v.findViewById(R.id.pollStatusTextView);

            actionButton = v.findViewById(R.id.pollActionButton);
            closeButton = v.findViewById(R.id.pollCloseButton);

            this.ctx = ctx;
        }

        private void bind(final Poll poll) {
            // Holders are recycled, so a countdown left from a previous poll is cancelled before
            // it can write its time into this row.
            if (timer != null) timer.cancel();

            if (TextUtils.isEmpty(poll.getQuestion()))
                question.setVisibility(View.GONE);
            else {
                question.setVisibility(View.VISIBLE);
                question.setText(poll.getQuestion());
            }

            if (TextUtils.isEmpty(poll.getOption1()))
                option1Layout.setVisibility(View.GONE);
            else {
                option1Layout.setVisibility(View.VISIBLE);
                option1.setText(poll.getOption1());
            }

            if (TextUtils.isEmpty(poll.getOption2()))
                option2Layout.setVisibility(View.GONE);
            else {
                option2Layout.setVisibility(View.VISIBLE);
                option2.setText(poll.getOption2());
            }

            if (TextUtils.isEmpty(poll.getOption3()))
                option3Layout.setVisibility(View.GONE);
            else {
                option3Layout.setVisibility(View.VISIBLE);
                option3.setText(poll.getOption3());
            }

            if (TextUtils.isEmpty(poll.getOption4()))
                option4Layout.setVisibility(View.GONE);
            else {
                option4Layout.setVisibility(View.VISIBLE);
                option4.setText(poll.getOption4());
            }

            // The image is loaded from the poll's image address into the view by Picasso; an empty
            // address hides the view instead.
            if (TextUtils.isEmpty(poll.getQuestionImage()))
                questionImage.setVisibility(View.GONE);
            else {
                questionImage.setVisibility(View.VISIBLE);
                Picasso.get().load(poll.getQuestionImage()).into(questionImage);
            }

            // A NUMBER poll takes a typed answer, so the numeric field is shown and the first
            // option row stays visible with its text hidden. Other types clear any typed value
            // left over from a recycled row.
            if (poll.getType() != null && poll.getType().equals("NUMBER")) {

                numericInput.setVisibility(View.VISIBLE);

                option1Layout.setVisibility(View.VISIBLE);
                option1.setVisibility(View.GONE);
            } else {
                numericInput.setVisibility(View.GONE);
                numericInput.setText("");
                option1.setVisibility(View.VISIBLE);
            }

            // Poll length is minutes*60 plus seconds, minus the seconds elapsed since the poll's
            // timestamp. For example, 2 minutes 30 seconds started 40 seconds ago gives 150 - 40 =
            // 110 seconds, shown as 1:50 and counted down each second. A missing timestamp leaves
            // 0 seconds left, so the poll is marked ended at once.
            if (poll.getMinutes() == null && poll.getSeconds() == null)
                time.setVisibility(View.GONE);
            else {
                time.setVisibility(View.VISIBLE);
                long timeInSecs = 0;

                if (poll.getMinutes() != null) {
                    timeInSecs = poll.getMinutes() * 60;
                }

                if (poll.getSeconds() != null) {
                    timeInSecs += poll.getSeconds();
                }

                long timeLeftInSecs = 0;

                if (poll.getTimestamp() != null) {
                    Timestamp now = Timestamp.now();
                    long dif = (now.getSeconds() - poll.getTimestamp().getSeconds());
                    timeLeftInSecs = timeInSecs - dif;
                }

                if (timeLeftInSecs > 0) {
                    setTime(timeLeftInSecs);

                    long timeInMillis = timeLeftInSecs * 1000;
                    timer = new CountDownTimer(timeInMillis, 1000) {

                        public void onTick(long millisUntilFinished) {
                            setTime((millisUntilFinished / 1000));
                        }

                        // The end flag is set on the shared Poll object, so a later bind of the
                        // same poll shows it as ended and starts no timer.
                        public void onFinish() {
                            poll.setEnded(true);
                            time.setText("0:0");
                            setEnded();
                        }
                    }.start();
                } else {
                    poll.setEnded(true);
                    time.setText("0:0");
                    setEnded();
                }
            }

            // Ended polls show the ended status. Otherwise the status line appears only when at
            // least one student has solved the poll.
            pollStatus.setVisibility(View.VISIBLE);
            if (poll.isEnded()) {
                setEnded();
            } else {
                if (poll.getSolvedCount() != null && poll.getSolvedCount() > 0)
                    pollStatus.setText("Solved by " + poll.getSolvedCount() + " students");
                else
                    pollStatus.setVisibility(View.GONE);
            }

            // All four rows are cleared first because a recycled holder may still carry highlights
            // from another poll.
            resetSelected(option1Layout);
            resetSelected(option2Layout);
            resetSelected(option3Layout);
            resetSelected(option4Layout);

            // For an answered poll, the stored answer is a text such as ",option1,option3", and
            // each option name it contains is highlighted. The solution area shows the correct
            // answer and a colored verdict, and is hidden when the correct answer reads
            // "undefined". An empty correct answer leaves the solution views unchanged.
            if (poll.isSolved()) {

                actionButton.setVisibility(View.GONE);
                solutionLayout.setVisibility(View.VISIBLE);

                if (poll.getAnswer() != null) {
                    if (poll.getAnswer().contains("option1"))
                        showSelected(option1Layout);

                    if (poll.getAnswer().contains("option2"))
                        showSelected(option2Layout);

                    if (poll.getAnswer().contains("option3"))
                        showSelected(option3Layout);

                    if (poll.getAnswer().contains("option4"))
                        showSelected(option4Layout);
                }

                if (!TextUtils.isEmpty(poll.getCorrectAnswer())) {
                    if (!poll.getCorrectAnswer().equalsIgnoreCase("undefined")) {
                        correctAnswer.setText("Correct answer is " + poll.getCorrectAnswer());

                        if (poll.isCorrect()) {
                            answerResult.setText("Your answer " + poll.getAnswer() + " is CORRECT");
                            answerResult.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                        } else {
                            answerResult.setText("Your answer " + poll.getAnswer() + " is WRONG");
                            answerResult.setTextColor(ctx.getResources().getColor(R.color.solution_wrong));
                        }
                    } else {
                        solutionLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // An unanswered poll shows the action button only while it is still open.
                solutionLayout.setVisibility(View.GONE);
                if (!poll.isEnded()) {

                    actionButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Formats seconds as minutes and two-digit seconds, so 65 becomes "1:05" and 600 becomes
         * "10:00"; minutes are not padded.
         */
        private void setTime(long seconds) {
            long mins = seconds / 60;
            String secs = seconds % 60 + "";
            if (seconds % 60 < 10) {
                secs = "0" + (seconds % 60);
            }

            String t = mins + ":" + secs;

            time.setText(t);

            System.out.println("Time updated as " + t);
        }

        /**
         * Only changes the status text and hides the action button; whether the status line is
         * visible is left to bind.
         */
        private void setEnded() {
            pollStatus.setText("Poll is ended");
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * The given list is kept by reference, so later changes made by the caller show up here after
     * a notify call.
     */
    public PollsAdapter(List<Poll> myDataset) {
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PollsAdapter.PollsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View pollView = inflater.inflate(R.layout.poll_question_item, parent, false);

        // Return a new holder instance
        return new PollsViewHolder(pollView, context);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PollsViewHolder holder, int position) {

        // bind must run before the teacher branch below, because that branch appends percentages
        // to the option text that bind has just reset.
        final Poll poll = mDataset.get(position);
        holder.bind(poll);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // In the teacher branch, each option with a count above zero gets its share of solvedCount
        // appended to its text, e.g. "Paris (38%)".
        if (isTeacher()) {

            if (poll.getOption1Count() != null && poll.getOption1Count() > 0) {
                holder.option1.setText(holder.option1.getText() + " (" + calculatePercentage(poll.getOption1Count(), poll.getSolvedCount()) + ")");
            }

            if (poll.getOption2Count() != null && poll.getOption2Count() > 0) {
                holder.option2.setText(holder.option2.getText() + " (" + calculatePercentage(poll.getOption2Count(), poll.getSolvedCount()) + ")");
            }

            if (poll.getOption3Count() != null && poll.getOption3Count() > 0) {
                holder.option3.setText(holder.option3.getText() + " (" + calculatePercentage(poll.getOption3Count(), poll.getSolvedCount()) + ")");
            }

            if (poll.getOption4Count() != null && poll.getOption4Count() > 0) {
                holder.option4.setText(holder.option4.getText() + " (" + calculatePercentage(poll.getOption4Count(), poll.getSolvedCount()) + ")");
            }

            holder.actionButton.setText("END POLL");
            holder.closeButton.setText("DELETE");
            holder.closeButton.setVisibility(View.VISIBLE);

            // Ending sets the flag on the local Poll and merges the whole object into its
            // document. The complete listener fires on success and on failure alike, while the
            // failure listener fires only on failure.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    poll.setEnded(true);
                    holder.actionButton.setText("ENDING ..");

                    ref.document(poll.getPollId()).set(poll, SetOptions.merge())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Utils.createToast(holder.ctx, "Poll ended");
                                    holder.actionButton.setVisibility(View.GONE);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Utils.createToast(holder.ctx, "Could not end poll");
                                    holder.actionButton.setText("END POLL");
                                }
                            });
                }
            });

            // Deleting sets an archive flag that is merged into the poll document; the row is not
            // removed from this list here.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    poll.setArchived(true);
                    holder.closeButton.setText("DELETING ..");

                    ref.document(poll.getPollId()).set(poll, SetOptions.merge())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Utils.createToast(holder.ctx, "Poll deleted");
                                    holder.closeButton.setVisibility(View.GONE);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Utils.createToast(holder.ctx, "Could not deleted poll");
                                    holder.closeButton.setText("DELETE");
                                }
                            });

                }
            });

        } else {
            // Students choose options by tapping the rows; each listener carries this row's poll
            // and holder.
            holder.option1Layout.setOnClickListener(onClickListener(holder.option1Layout, poll, holder));
            holder.option2Layout.setOnClickListener(onClickListener(holder.option2Layout, poll, holder));
            holder.option3Layout.setOnClickListener(onClickListener(holder.option3Layout, poll, holder));
            holder.option4Layout.setOnClickListener(onClickListener(holder.option4Layout, poll, holder));

            holder.actionButton.setText("SUBMIT ANSWER");
            holder.actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    holder.actionButton.setText("SUBMITTING ..");

                    // A typed number, when present, replaces any answer chosen by tapping.
                    if (!TextUtils.isEmpty(holder.numericInput.getText())) {
                        poll.setAnswer(holder.numericInput.getText().toString());
                    }

                    // Correctness compares the answer and the correct answer as sets of
                    // comma-separated parts, so order and repeats do not matter. The blank part
                    // left by the leading comma of a multiple-choice answer is dropped. For
                    // example, ",option1,option3" against "option3,option1" counts as correct.
                    // Without a correct answer, the stored flag is left as it was.
                    if (poll.getCorrectAnswer() != null) {
                        if (poll.getAnswer() != null) {
                            Set<String> answers = new HashSet<>(Arrays.asList(poll.getAnswer().split(",")));
                            answers.remove("");
                            poll.setCorrect(answers.equals(new HashSet<>(Arrays.asList(poll.getCorrectAnswer().split(",")))));
                        } else
                            poll.setCorrect(false);
                    }


                    // Only the answer, verdict, time, and the student's id and first name go into
                    // the answer. It is written with merge to answers/{profile id} under the poll,
                    // so a resubmission overwrites the same document.
                    Poll answerPoll = new Poll();
                    answerPoll.setAnswer(poll.getAnswer());
                    answerPoll.setCorrect(poll.isCorrect());
                    answerPoll.setTimestamp(Timestamp.now());
                    answerPoll.setFrom(profile.getId());
                    answerPoll.setStudentName(profile.getFirstName());

                    ref.document(poll.getPollId()).collection("answers").document(profile.getId().toString())
                            .set(answerPoll, SetOptions.merge())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Utils.createToast(holder.ctx, "Answer submitted");
                                    holder.actionButton.setVisibility(View.GONE);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Utils.createToast(holder.ctx, "Could not submit your answer");
                                    holder.actionButton.setText("SUBMIT ANSWER");
                                }
                            });
                }
            });


            // For students, the close button only drops the row from this adapter's list, not from
            // Firestore. If the holder has no position, getAdapterPosition gives -1, remove
            // throws, and the catch shows a toast.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int current = holder.getAdapterPosition();
                        mDataset.remove(current);
                        notifyItemRemoved(current);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.createToast(holder.ctx, "Failed to remove the poll");
                    }
                }
            });
        }
    }

    /**
     * Builds the tap handler for one option row. The tapped view's id decides which option name is
     * recorded, and that view is then highlighted.
     */
    public View.OnClickListener onClickListener(final View v, final Poll poll, final PollsViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Integer id = view.getId();

                System.out.println("Poll type " + poll.getType());

                // NUMBER polls ignore taps on option rows.
                if (poll.getType() != null && poll.getType().equals("NUMBER"))
                    return;

                // For single choice, including a poll with no type, every highlight is cleared
                // before the new one so only one row stays marked. MULTIPLE keeps earlier picks
                // highlighted.
                if (poll.getType() == null || poll.getType().equals("SINGLE")) {
                    System.out.println("Resetting options " + poll.getType());

                    resetOptions(holder);
                }

                switch (id) {
                    case R.id.option1Layout:
                        setAnswer(poll, "option1");
                        break;
                    case R.id.option2Layout:
                        setAnswer(poll, "option2");
                        break;
                    case R.id.option3Layout:
                        setAnswer(poll, "option3");
                        break;
                    case R.id.option4Layout:
                        setAnswer(poll, "option4");
                        break;
                }

                showSelected(view);
            }
        };
    }

    private void resetOptions(PollsViewHolder holder) {
        resetSelected(holder.option1Layout);
        resetSelected(holder.option2Layout);
        resetSelected(holder.option3Layout);
        resetSelected(holder.option4Layout);
    }

    private static void resetSelected(View layout) {
        layout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * MULTIPLE appends the option after a comma. Picking option1 then option3 from no answer
     * yields ",option1,option3", and tapping option1 again appends it once more. Other types
     * replace the answer with the single option.
     */
    private void setAnswer(Poll poll, String option) {
        if (TextUtils.isEmpty(option))
            return;

        if (poll.getType() != null && poll.getType().equals("MULTIPLE")) {
            if (poll.getAnswer() == null)
                poll.setAnswer("");

            poll.setAnswer(poll.getAnswer() + "," + option);
        } else {
            poll.setAnswer(option);
        }
    }

    private static void showSelected(View layout) {
        layout.setBackgroundColor(layout.getResources().getColor(R.color.design_default_color_secondary));
    }

    /**
     * Returns the option's share of solvers rounded to a whole percent; for example, 3 of 8 is
     * 37.5, which rounds to "38%". A null or zero solved count, or a null option count, gives
     * "0%".
     */
    private String calculatePercentage(Integer optionCount, Integer solvedCount) {
        String percentage = "0%";
        if (solvedCount == null || solvedCount == 0 || optionCount == null)
            return percentage;
        try {
            percentage = Math.round(optionCount * 100.0 / solvedCount) + "%";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return percentage;
    }

    /**
     * Only a profile whose type is exactly "Teacher" counts as a teacher; a missing profile or
     * type means student.
     */
    private boolean isTeacher() {
        return profile != null && profile.getType() != null && profile.getType().equals("Teacher");
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // With no list yet, the adapter reports zero rows, so binding never reads from a null
        // list.
        if (mDataset == null)
            return 0;
        return mDataset.size();
    }

    /**
     * Linear search by poll id; it returns the index, or -1 when there is no match or no list.
     */
    private int findPoll(Poll poll) {
        if (mDataset == null)
            return -1;

        int count = 0;
        for (Poll p : mDataset) {
            if (p.getPollId().equals(poll.getPollId()))
                return count;
            count++;
        }
        return -1;
    }

    /**
     * Creates the list on first use, so polls can be added before any dataset is set.
     */
    public void addPoll(Poll poll) {
        if (mDataset == null)
            mDataset = new ArrayList<>();

        mDataset.add(poll);
        notifyItemInserted(mDataset.size() - 1);
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setmDataset(List<Poll> mDataset) {
        this.mDataset = mDataset;

        notifyDataSetChanged();
    }

    /**
     * Replaces the poll with the same id in place and redraws that row, or appends the poll when
     * it is new.
     */
    public void updatePoll(Poll poll) {
        int pos = findPoll(poll);

        if (pos >= 0) {
            mDataset.set(pos, poll);

            notifyItemChanged(pos);
        } else {
            mDataset.add(poll);
            notifyItemInserted(mDataset.size() - 1);
        }
    }

    /**
     * Copies only the answer, correct and solved values onto the listed poll and keeps its other
     * fields; a poll not in the list is ignored.
     */
    public void updateAnswer(Poll poll) {
        int pos = findPoll(poll);

        if (pos >= 0) {
            Poll listedPoll = mDataset.get(pos);

            listedPoll.setAnswer(poll.getAnswer());
            listedPoll.setCorrect(poll.isCorrect());
            listedPoll.setSolved(poll.isSolved());

            notifyItemChanged(pos);
        }
    }
}
