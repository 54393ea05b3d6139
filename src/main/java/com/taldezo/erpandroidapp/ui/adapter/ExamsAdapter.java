/*
 * Lists exams as cards with name, duration, start and end, question count and marks. Each card has
 * an action button whose label comes from the exam status and the student's own status. For an
 * ACTIVE exam the button reads See Result, Continue or Start Exam. Any other exam shows See Result
 * when completed, a live "STARTS IN" countdown while seconds remain, or Expired. The button's
 * click handler reads its own label back to choose the next screen, so the labels set in bind and
 * showStartExam must match the strings it compares. After a click, the row position is stored in
 * the static selectedPosition, which all instances share. Exams available offline also get a
 * download icon.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.ui.exam.DownloadExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamResultActivity;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.List;

public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ExamViewHolder>
{

    private List<ExamData> mDataset;
    /**
     * Static, so it is shared across every adapter instance. It stays null until a button click
     * and is then set to the clicked row's position, except when an Expired exam's paper is not
     * yet enabled.
     */
    public static Integer selectedPosition;

    /**
     * Replaces the whole list and redraws every row. A null list shows zero rows because
     * getItemCount checks for it.
     */
    public void setExams(List<ExamData> exams) {
        this.mDataset = exams;
        this.notifyDataSetChanged();
    }

    public List<ExamData> getmDataset() {
        return mDataset;
    }

    public ExamsAdapter(List<ExamData> exams) {
        this.mDataset = exams;
    }

    @NonNull
    @Override
    public ExamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx).
                inflate(R.layout.exam_item, parent, false);
        return new ExamViewHolder(view, ctx);
    }

    @Override
    public void onBindViewHolder(@NonNull ExamViewHolder holder, int position) {

        holder.bind(mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class ExamViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView duration;
        /**
         * Read once from shared preferences when the holder is created, so a later change to the
         * preference only reaches holders created after it.
         */
        private boolean isParent;
        private TextView startDate;
        private TextView endDate;
        private TextView noOfQuestion;
        private TextView marks;
        private Button examActionButton;
        private Context ctx;
        private ConstraintLayout examItemLayout;
        private TextView timeLeft;
        private ImageView downloadIcon;
        private ImageView downloadPaperIcon;
        /**
         * Each holder owns at most one countdown. bind cancels it before reuse so a recycled row
         * does not keep ticking for its earlier exam.
         */
        private CountDownTimer mCountDownTimer;

        public ExamViewHolder(View itemView, Context ctx) {
            super(itemView);
            isParent = (boolean) Utils.getSharedPrefsValue(ctx, "boolean", "is_parent");
            examItemLayout = itemView.findViewById(R.id.examItemLayout);
            title = itemView.findViewById(R.id.examNameTextView);
            duration = itemView.findViewById(R.id.durationTextView);
            startDate = itemView.findViewById(R.id.examStartDateTextView);
            endDate = itemView.findViewById(R.id.fees_amount);
            noOfQuestion = itemView.findViewById(R.id.noOfQuestionsTextView);
            marks = itemView.findViewById(R.id.totalMarksTextView);
            examActionButton = itemView.findViewById(R.id.examActionButton);
            timeLeft = itemView.findViewById(R.id.examCountdownTextView);
            downloadIcon = itemView.findViewById(R.id.examDownloadIconImageView);
            downloadPaperIcon = itemView.findViewById(R.id.examPaperDownloadIconImageView);

            this.ctx = ctx;
        }

        private void bind(final ExamData data, final int position) {
            this.title.setText(data.getExam_name());
            if(data.getDuration() != null){
                 /* Calculate Minutes and hours from the duration */
                try {
                    // Duration is in seconds. Hours are the whole seconds divided by 3600, and the
                    // minutes are the whole minutes modulo 60. Example: 5400 gives minutes 90,
                    // hours 1 and remaining minutes 30, shown as "01:30". Leftover seconds are
                    // dropped, so 59 shows "00:00".
                    Integer minutes = (data.getDuration()/60);
                    Integer hours = (data.getDuration()/3600);
                    Integer remainingMinutes = minutes % 60;
                    this.duration.setText("Duration: "+String.format("%02d",hours)+":"+String.format("%02d",remainingMinutes));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.duration.setText("");
                }
            }
            // A preformatted start string from the data is used when present. Otherwise both raw
            // dates are formatted with the pattern "MMM dd hh:mm", where hh is the 12-hour field.
            if(data.getStartDateString() != null) {
                this.startDate.setText("Starts at: " + data.getStartDateString());
                this.endDate.setText("Ends at: " + data.getEndDateString());
            }else {
                this.startDate.setText("Starts at: " + Utils.convertDate(data.getExam_start_date(), "MMM dd hh:mm"));
                this.endDate.setText("Ends at: " + Utils.convertDate(data.getExam_end_date(), "MMM dd hh:mm"));
            }
            this.noOfQuestion.setText("Questions: "+Utils.toString(data.getQuestionsAdded(),"number"));
            this.marks.setText("Marks: "+Utils.toString(data.getTotal_marks() , "number"));
            /*
             check if active
             */
            timeLeft.setVisibility(View.GONE);
            // The countdown, paper icon and download icon are hidden first, so a recycled holder
            // never keeps them from its earlier exam. Only the branches below turn the countdown
            // and download icon back on.
            downloadPaperIcon.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.GONE);
            // A countdown of the exam this holder showed before stops here.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            // Status strings are compared exactly, so "ACTIVE" is case-sensitive here.
            if (data.getExamStatus() != null && data.getExamStatus().equals("ACTIVE")) {
                this.title.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
                this.examActionButton.setVisibility(View.VISIBLE);
                this.examItemLayout.setBackgroundColor(Color.WHITE);
                // A completed student sees See Result in accent colours on a transparent button,
                // and no download icon is offered.
                if (data.getStudentExamStatus() != null && data.getStudentExamStatus().equals("COMPLETED")) {
                    this.examActionButton.setText("See Result");
                    this.title.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    this.examActionButton.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    this.examActionButton.setBackgroundColor(Color.TRANSPARENT);
                } else if(data.getStudentExamStatus() != null && data.getStudentExamStatus().equals("STARTED")){
                    this.examActionButton.setText("Continue");
                    setDownloadIcon(data);
                }else {
                    // A null student status, or any value other than COMPLETED or STARTED, offers
                    // Start Exam.
                    showStartExam();
                    setDownloadIcon(data);
                }
            } else {
                // Every exam that is not ACTIVE gets the inactive background and a gray title,
                // unless it is completed, which recolours the title.
                this.examItemLayout.setBackgroundColor(this.ctx.getResources().getColor(R.color.inactive_exam));
                this.title.setTextColor(Color.GRAY);
                if (data.getStudentExamStatus() != null && data.getStudentExamStatus().equals("COMPLETED")) {
                    this.examActionButton.setText("See Result");
                    this.examActionButton.setVisibility(View.VISIBLE);
                    this.title.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    this.examActionButton.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                    this.examActionButton.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    this.examActionButton.setVisibility(View.GONE);
                    // The countdown runs only while the data reports a positive number of seconds
                    // before the start.
                    if(data.getSecsLeft() != null && data.getSecsLeft() > 0) {
                        timeLeft.setVisibility(View.VISIBLE);
                        // The timer counts secsLeft seconds, converted to milliseconds, and ticks
                        // once a second. Example: 90 seconds gives a first tick near 90000 ms.
                        mCountDownTimer = new CountDownTimer(data.getSecsLeft() * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Integer division truncates, so 89999 ms left shows as 89
                                // seconds.
                                Integer seconds = Long.valueOf(millisUntilFinished / 1000).intValue();
                                String timeLeftString = Utils.getTimeString(seconds);
                                timeLeft.setText("STARTS IN "+timeLeftString);
                            }

                            @Override
                            public void onFinish() {
                                timeLeft.setVisibility(View.GONE);
                                showStartExam();
                            }
                        };
                        mCountDownTimer.start();
                        setDownloadIcon(data);
                    }else {
                        // Only EXPIRED shows the Expired label. Any other non-active status with
                        // no seconds left keeps the button hidden.
                        if(data.getExamStatus() != null && data.getExamStatus().equals("EXPIRED")){
                            this.examActionButton.setText("Expired");
                            this.examActionButton.setVisibility(View.VISIBLE);
                            this.examActionButton.setTextColor(Color.GRAY);
                            this.examActionButton.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }
            examActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comparison ignores case, so the labels "Start Exam" and "Continue" set
                    // above both match.
                    if(examActionButton.getText().toString().equalsIgnoreCase("START EXAM") ||
                            examActionButton.getText().toString().equalsIgnoreCase("CONTINUE")) {
                        // Parent accounts get a toast instead of the exam details screen.
                        if(!isParent) {
                            Intent intent = new Intent(ctx, ExamDetails.class);
                            intent.putExtra("examId", data.getId());
                            ctx.startActivity(intent);
                        }else{
                            Utils.createToast(v.getContext() , "You don't have any Privileges to start exam. ");
                        }
                    }else if(examActionButton.getText().toString().equalsIgnoreCase("Expired")){
                        // An expired exam opens the result screen only when its question paper
                        // flag is enabled by ServiceUtil.isEnabled.
                        if(ServiceUtil.isEnabled(data.getShowQuestionPaper())){
                            Intent intent = new Intent(ctx, ExamResultActivity.class);
                            intent.putExtra("examId", data.getId());
                            ctx.startActivity(intent);
                        }else {
                            Utils.createToast(ctx, "Exam paper not enabled yet. Try again later.");
                            // Returning here leaves selectedPosition unchanged.
                            return;
                        }

                    }else {
                        // Any other label, in practice See Result, opens the result screen for
                        // this exam.
                        Intent intent = new Intent(ctx, ExamResultActivity.class);
                        intent.putExtra("examId", data.getId());
                        ctx.startActivity(intent);
                    }
                    // Records which row led to the new screen.
                    selectedPosition = position;
                }
            });

        }

        /**
         * Shows the download icon only when the offline flag equals 1; a null flag or any other
         * value hides it. Tapping the icon opens DownloadExamActivity with this exam's id. It is
         * called from the Continue, Start Exam and countdown branches.
         */
        private void setDownloadIcon(final ExamData data) {
            if (data.getOffline() != null && data.getOffline() == 1) {/* If its available in offline mode*/
                downloadIcon.setVisibility(View.VISIBLE);
                downloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, DownloadExamActivity.class);
                        intent.putExtra("examId", data.getId());
                        ctx.startActivity(intent);
                    }
                });

                // An exam that DownloadExamActivity reports as already downloaded gets the grey
                // cloud icon. Otherwise the black download icon is shown.
                if (DownloadExamActivity.checkAlreadyDownloaded(data.getId(), ctx)) {
                    downloadIcon.setImageResource(R.drawable.ic_baseline_cloud_download_24_grey);
                    System.out.println("Setting different icon");
                } else {
                    downloadIcon.setImageResource(R.drawable.ic_file_download_black);
                }
            } else {
                downloadIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Shared by bind and the countdown's onFinish. It sets the exact "Start Exam" label the
         * click handler looks for, and makes the button visible.
         */
        private void showStartExam() {
            examActionButton.setText("Start Exam");
            examActionButton.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimary));
            examActionButton.setTextColor(Color.WHITE);
            examActionButton.setVisibility(View.VISIBLE);
        }

        public TextView getTimeLeft() {
            return timeLeft;
        }

        /**
         * Running timers read this field on every tick, so replacing the view redirects their
         * updates too.
         */
        public void setTimeLeft(TextView timeLeft) {
            this.timeLeft = timeLeft;
        }
    }
}
