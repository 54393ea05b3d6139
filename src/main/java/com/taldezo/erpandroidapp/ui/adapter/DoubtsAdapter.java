/*
 * Shows a list of Question records as RecyclerView rows: the feedback text, the date, an optional
 * TeX question, images, and the resolution once there is one. A play click builds a ClassworkData
 * and passes it to displayVideo. YouTube links open in an outside viewer. Streamed links first
 * fetch the video's file details on a background DownloadUrlAsyncTask, whose result feeds
 * DownloadVideoDialog; the dialog picks a URL and starts FullScreenActivity through
 * startVideoActivity. Any other URL starts that activity directly. The shared list is replaced or
 * extended through setmDataset and addData, and each call redraws every row.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoFeedback;
import com.taldezo.erpandroidapp.domain.service.java.EdoFile;
import com.taldezo.erpandroidapp.ui.classwork.DownloadsFragment;
import com.taldezo.erpandroidapp.ui.media.CustomMediaController;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.util.EncryptionUtils;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import io.github.kexanie.library.MathView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row is one Question whose EdoFeedback holds the doubt, its attachments and any resolution;
 * rows whose question or feedback is null are left as they were drawn before.
 */
public class DoubtsAdapter extends RecyclerView.Adapter<DoubtsAdapter.DoubtsViewHolder> {

    /**
     * May be null until a list is given; getItemCount reports zero rows then, so onBindViewHolder
     * never indexes a null list.
     */
    private List<Question> mDataset;

    private UserInfo studentInfo;

    public List<Question> getmDataset() {
        return mDataset;
    }

    /**
     * A null argument is ignored and the current list kept. A non-null list replaces the held
     * reference, is used as given, and every row is redrawn.
     */
    public void setmDataset(List<Question> mDataset) {
        if(mDataset != null) {
            this.mDataset = mDataset;
            notifyDataSetChanged();
        }
    }

    private static Map<Integer,Integer> progressMap = new HashMap<>();

    public DoubtsAdapter(List<Question> mDataset, UserInfo studentInfo) {
        this.mDataset = mDataset;
        this.studentInfo = studentInfo;
    }

    /**
     * Builds a progressive (single-file, non-HLS) source for the URL, reading through a default
     * data source factory that carries a user-agent string.
     */
    private MediaSource buildMediaSource(String url, Context ctx) {

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(ctx, "videoapp-media");

        return new ProgressiveMediaSource.Factory(
                dataSourceFactory).createMediaSource(Uri.parse(url));
    }

    /**
     * Append adds the new items to the end of the held list, creating an empty list first when
     * none is held, so 3 rows plus 2 appended gives 5. Replace swaps in the given list as is.
     * Append needs a non-null argument because addAll on null throws.
     */
    public void addData(List<Question> mDataset, boolean append) {

        if(this.mDataset == null){
            this.mDataset = new ArrayList<>();
        }
        if(append){
            this.mDataset.addAll(mDataset);
        }else{
            this.mDataset = mDataset;
        }
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class DoubtsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Every view is looked up once in the constructor. ctx is the parent RecyclerView's
         * context; TeX rendering, image loading and activity launches from this row all use it.
         */
        public TextView title;

        public ImageView attachment;

        public Context ctx;

        private ImageButton playVideo;

        private TextView uploadedDate;

        private TextView downloadResult;
        /**
         * Takes the play button's place while the video details are fetched, and is swapped back
         * when the fetch ends.
         */
        private ProgressBar playVideoProgress;

        private ImageButton doubtStatus;

        private ConstraintLayout resolutionView;

        private TextView doubtResponse;

        /**
         * Renders the question text as TeX through Utils.setTex rather than as plain text.
         */
        private MathView questionText;

        private ImageView questionImage;

        private ImageView resolutionAttachment;
        private TextView resolvedBy;

        public DoubtsViewHolder(View v, Context ctx) {
            super(v);

            title = v.findViewById(R.id.doubtTextView);

            attachment = v.findViewById(R.id.doubtAttachedImageView);

            playVideo = v.findViewById(R.id.playVideoButton);

            uploadedDate = v.findViewById(R.id.doubtDateTextView);
            playVideoProgress = v.findViewById(R.id.playVideoProgress);

            doubtStatus = v.findViewById(R.id.doubtResolvedStatusImageView);
            resolutionView = v.findViewById(R.id.doubtResolutionConstraintView);
            doubtResponse = v.findViewById(R.id.doubtResolutionTextView);
            questionText = v.findViewById(R.id.doubtQuestionTextView);
            questionImage = v.findViewById(R.id.doubtQuestionImageView);
            resolutionAttachment = v.findViewById(R.id.resolutionAttachedImageView);
            resolvedBy = v.findViewById(R.id.resolvedByTextView);

            this.ctx = ctx;
        }

        /**
         * Holders are reused, so each optional part is set visible or gone on every bind;
         * otherwise a row could keep the visibility it had for an earlier question. Nothing
         * changes when the question or its feedback is null.
         */
        private void bind(Question doubtQuestion){
            if(doubtQuestion != null && doubtQuestion.getFeedback() !=null){
                EdoFeedback edoFeedback = doubtQuestion.getFeedback();

                title.setText(edoFeedback.getFeedback());

                // A preformatted date string from the feedback wins. Otherwise the created date is
                // formatted with the pattern "MMM dd hh:mm", where hh is the 12-hour clock with no
                // AM/PM marker.
                if(edoFeedback.getCreatedDateString() != null){
                    uploadedDate.setText(edoFeedback.getCreatedDateString());
                }else{
                    uploadedDate.setText(Utils.convertDate(edoFeedback.getCreatedDate(), "MMM dd hh:mm"));
                }

                if(TextUtils.isEmpty(doubtQuestion.getQuestion())){
                    questionText.setVisibility(View.GONE);
                }else{
                    questionText.setVisibility(View.VISIBLE);
                    Utils.setTex(questionText, doubtQuestion.getQuestion(), ctx);
                }

                if(TextUtils.isEmpty(doubtQuestion.getQuestionImageUrl())){
                    questionImage.setVisibility(View.GONE);
                }else{
                    questionImage.setVisibility(View.VISIBLE);
                    Picasso.get().load(doubtQuestion.getQuestionImageUrl()).into(questionImage);
                }

                // Only visibility is set here; the click listener in onBindViewHolder checks the
                // video URL again before it acts.
                if(TextUtils.isEmpty(edoFeedback.getSourceVideoUrl())){
                    playVideo.setVisibility(View.GONE);
                }else{
                    playVideo.setVisibility(View.VISIBLE);
                }

                if(TextUtils.isEmpty(edoFeedback.getAttachment())){
                    attachment.setVisibility(View.GONE);
                }else{
                    attachment.setVisibility(View.VISIBLE);
                    Picasso.get().load(edoFeedback.getAttachment()).into(attachment);
                }
                // Whether resolution text is present decides the row's state. Empty text shows the
                // pending icon and hides the resolution block; any text shows the read icon with
                // the text and, when there is one, the name of whoever answered.
                if(TextUtils.isEmpty(edoFeedback.getFeedbackResolutionText())){
                    resolutionView.setVisibility(View.GONE);
                    doubtStatus.setImageResource(R.drawable.ic_pending_icon);
                }else{
                    resolutionView.setVisibility(View.VISIBLE);
                    doubtStatus.setImageResource(R.drawable.ic_content_read_ack);
                    doubtResponse.setText(edoFeedback.getFeedbackResolutionText());

                    if(!TextUtils.isEmpty(edoFeedback.getAnsweredBy())){
                        resolvedBy.setText("By " + edoFeedback.getAnsweredBy());
                    }
                    // Only the visibility of the resolution image is set here; tapping it opens
                    // the file through the listener attached in onBindViewHolder.
                    if(TextUtils.isEmpty(edoFeedback.getFeedbackResolutionImageUrl())){
                        resolutionAttachment.setVisibility(View.GONE);
                    }else{
                        resolutionAttachment.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DoubtsAdapter.DoubtsViewHolder onCreateViewHolder(ViewGroup parent,
                                                                         int viewType) {

        // Inflating with the parent's context and attachToRoot false lets the RecyclerView add the
        // row itself and size it from the parent's layout params.
        Context ctx = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // create a new view
        View view = inflater.inflate(R.layout.doubt_item, parent, false);
        return new DoubtsAdapter.DoubtsViewHolder(view, ctx);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DoubtsViewHolder holder, int position) {

        // Listeners are attached again on every bind, so a recycled holder always acts on its
        // current question and never on the one it showed before.
        final Question doubtQuestion = mDataset.get(position);
        holder.bind(doubtQuestion);


        final EdoFeedback feedback = doubtQuestion.getFeedback();

        holder.playVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(feedback != null && !TextUtils.isEmpty(feedback.getSourceVideoUrl())){
                    ClassworkData classwork = new ClassworkData();
                    // The question id is preferred and the feedback's video id is the fallback.
                    // displayVideo does nothing when the id or the URL ends up null.
                    classwork.setId(doubtQuestion.getId() != null ? doubtQuestion.getId() : feedback.getVideoId());
                    classwork.setFile_url(feedback.getSourceVideoUrl());
                    displayVideo(classwork, holder.ctx, holder.playVideoProgress, holder.playVideo);
                }
            }
        });

        holder.resolutionAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(feedback != null && feedback.getFeedbackResolutionImageUrl() != null) {
                    String attachedImageUrl = feedback.getFeedbackResolutionImageUrl();
                    // Any URL without "http" in it counts as relative and is prefixed with the
                    // service's base address; for example "uploads/a.png" becomes that base
                    // followed by "uploads/a.png".
                    if(!attachedImageUrl.contains("http")){
                        attachedImageUrl = "https://test.videoapp.example/" + attachedImageUrl;
                    }
                    System.out.println("Opening file at " + attachedImageUrl);
                    Utils.openFile(attachedImageUrl, Uri.parse(attachedImageUrl), holder.ctx);
                }
            }
        });
    }



    /**
     * Quality picker for a video whose EdoFile details were just fetched. Each choice writes a URL
     * into the shared ClassworkData, and a non-null URL starts playback and closes the dialog.
     */
    class DownloadVideoDialog extends Dialog implements
            android.view.View.OnClickListener {

        private Context ctx;
        private Button download;
        /**
         * Versions are read by index as High (0), Medium (1) and Low (2). onCreate dereferences
         * this object, so the dialog is only shown once the fetch has returned details.
         */
        private EdoFile file;
        private RadioGroup videoQualitySelected;
        private RadioButton high;
        private RadioButton medium;
        private RadioButton low;
        private RadioButton auto;
        private ClassworkData data;
        /**
         * Null puts the dialog in play mode: the button reads PLAY, the Auto option is shown and
         * the download warning is hidden.
         */
        private File output;
        private TextView warning;


        public DownloadVideoDialog(Context context, EdoFile file, ClassworkData data, File output) {
            super(context);
            this.ctx = context;
            this.file = file;
            this.data = data;
            this.output = output;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.alert_video_resolutions);

            download = findViewById(R.id.downloadVideoButton);
            videoQualitySelected = findViewById(R.id.videoQualityRadioGroup);
            warning = findViewById(R.id.downloadWarningTextView);

            high = findViewById(R.id.videoQualityHighRadioButton);
            medium = findViewById(R.id.videoQualityMediumRadioButton);
            low = findViewById(R.id.videoQualityLowRadioButton);
            auto = findViewById(R.id.videoQualityAutoRadioButton);

            // Each size is divided by ONEMB and rounded. Math.round of a float yields an int,
            // which is then stored in a float, so a quotient of 49.6 is labelled "High (50.0
            // MBs)". A version with a null size keeps the layout's default label.
            if(file.getVersions() != null){
                if(file.getVersions().size() > 0  && file.getVersions().get(0).getSize() != null){
                    float sizeInMB =  Math.round(file.getVersions().get(0).getSize().floatValue() / DownloadsFragment.ONEMB);
                    high.setText("High ("+ sizeInMB + " MBs)");
                }
                if(file.getVersions().size() > 1  && file.getVersions().get(1).getSize() != null){
                    float sizeInMB =  Math.round(file.getVersions().get(1).getSize().floatValue() / DownloadsFragment.ONEMB);
                    medium.setText("Medium ("+ sizeInMB + " MBs)");
                }
                if(file.getVersions().size() > 2 && file.getVersions().get(2).getSize() != null){
                    float sizeInMB =  Math.round(file.getVersions().get(2).getSize().floatValue() / DownloadsFragment.ONEMB);
                    low.setText("Low ("+ sizeInMB + " MBs)");
                }
                // Zero or one version hides both Medium and Low; exactly two versions hide only
                // Low. A null versions list leaves every option visible.
                if(file.getVersions().size() < 2){
                    low.setVisibility(View.GONE);
                    medium.setVisibility(View.GONE);
                }else if(file.getVersions().size() < 3){
                    low.setVisibility(View.GONE);
                }
            }

            if(output == null){
                download.setText("PLAY");
                auto.setVisibility(View.VISIBLE);
                warning.setVisibility(View.GONE);
            }
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean valid = false;
                    // Version 0 is set first as the fallback, so a Medium or Low choice with no
                    // matching version still plays the High URL, e.g. Low with only two versions
                    // plays version 0. Without versions there is no URL until Auto sets one.
                    data.setFile_url(file.getVersions() != null && file.getVersions().size() > 0 ? file.getVersions().get(0).getDownloadUrl() : null);

                    // With nothing checked the group returns -1, which falls to default. valid
                    // then stays false and the first toast is shown.
                    switch (videoQualitySelected.getCheckedRadioButtonId()){
                        case R.id.videoQualityHighRadioButton:
                            if(file.getVersions() != null && file.getVersions().size() > 0)
                                data.setFile_url(file.getVersions().get(0).getDownloadUrl());
                            valid = true;
                            break;
                        case R.id.videoQualityMediumRadioButton:
                            if(file.getVersions() != null && file.getVersions().size() > 1)
                                data.setFile_url(file.getVersions().get(1).getDownloadUrl());
                            valid = true;
                            break;
                        case R.id.videoQualityLowRadioButton:
                            if(file.getVersions() != null && file.getVersions().size() > 2)
                                data.setFile_url(file.getVersions().get(2).getDownloadUrl());
                            valid = true;
                            break;
                        // Auto prefers the HLS URL. startVideoActivity marks a URL as HLS only
                        // when it contains "m3u8".
                        case R.id.videoQualityAutoRadioButton:
                            if(file.getHlsUrl() != null)
                                data.setFile_url(file.getHlsUrl());
                            else
                                data.setFile_url(file.getDownloadUrl());
                            valid = true;
                            break;
                        default:
                            break;
                    }
                    if(!valid){
                        Utils.createToast(ctx, "Please choose a video quality");
                    }else{
                        // A valid choice can still leave a null URL, for example High with no
                        // versions and Auto unused. The second toast is shown in that case and the
                        // dialog stays open.
                        if(data.getFile_url() != null){
                            startVideoActivity(ctx, data);
                            dismiss();
                        }else{
                            Utils.createToast(ctx, "Please choose video quality to play");
                        }

                    }
                }
            });
        }

        @Override
        public void onClick(View v) {


        }
    }

    /**
     * Playback gets the URL, the classwork id, the full-screen flag "y" and a flag to skip the
     * read acknowledgement. The hls extra is added only for URLs containing "m3u8", so
     * "…/master.m3u8" is marked HLS and "…/clip.mp4" is not. A null URL still starts the activity,
     * with no hls extra.
     */
    private void startVideoActivity(Context ctx, ClassworkData classwork){

        Intent intent = new Intent(ctx, FullScreenActivity.class);
        intent.putExtra("url", classwork.getFile_url());
        intent.putExtra("classworkId", classwork.getId());
        intent.putExtra("fullScreenInd", "y");
        intent.putExtra("skipReadAck", true);
        if(classwork.getFile_url() != null && classwork.getFile_url().contains("m3u8")){
            intent.putExtra("hls", true);
        }
        ctx.startActivity(intent);
    }

    /**
     * Works out a playable path off the main thread, then starts FullScreenActivity on it. The
     * play button is swapped for the spinner in onPreExecute and swapped back in onPostExecute.
     * setVideoUrl must be called before execute; with no URL the task decrypts the local copy
     * instead.
     */
    class PlayVideoAsyncTask extends AsyncTask<String, String, String> {

        private Context ctx;

        private Integer id;

        private String videoUrl;

        private PlayerView videoView;

        private ProgressBar playVideoProgress;

        private ImageButton playButton;

        private CustomMediaController mediaController;

        private ClassworkData classwork;

        public PlayVideoAsyncTask(Context ctx, Integer id, PlayerView videoView, CustomMediaController mediaController,
                                  ProgressBar playVideoProgress, ImageButton playButton, ClassworkData classwork){
            this.ctx = ctx;
            this.id = id;
            this.videoView = videoView;
            this.mediaController = mediaController;
            this.playVideoProgress = playVideoProgress;
            this.playButton = playButton;
            this.classwork = classwork;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Decrypting file ..");
            playVideoProgress.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {

            // A vimeo URL is resolved through the server: the HLS URL is returned if there is one,
            // otherwise the plain download URL is used. If the fetch returns nothing, the original
            // URL is kept. Any other URL is returned unchanged.
            String videoPath = this.videoUrl;
            if(videoPath != null){
                if(videoUrl.contains("vimeo")){
                    EdoFile edoFile = getDownloadUrl(id, null);
                    if(edoFile != null){
                        if(!TextUtils.isEmpty(edoFile.getHlsUrl())){
                            videoPath = edoFile.getHlsUrl();
                            System.out.println("Playing video online with HLS " + videoPath);
                            return videoPath;
                        }else{
                            videoPath = edoFile.getDownloadUrl();
                            System.out.println("Playing video online " + videoPath);
                        }
                    }
                }
                return videoPath;
            }else{
                // No URL given: decrypt the locally stored copy into the cache directory
                videoPath = ctx.getCacheDir().getAbsolutePath() + File.separator + "decrypted.mp4";
                // The encrypted copy is looked up as "<id>_enc" under the "taldezo" folder in
                // app-private storage.
                String inputFilePath =  fileStorageRoot(ctx) + File.separator + "taldezo" + File.separator + id + "_enc";
                // The decrypted output always goes to the same cache file name, so each decryption
                // overwrites the one before it.
                EncryptionUtils.decryptFile(inputFilePath, videoPath, ctx, id);
                System.out.println("Playing video from temp file " + videoPath);
                return videoPath;
            }

        }


        @Override
        protected void onPostExecute(String outputFile) {
            try{

                // The resolved path replaces the classwork URL before launch, and the video id is
                // stored under "currentVideo" as an int. Any exception here is caught, so the
                // button and spinner are restored afterwards in every case.
                classwork.setFile_url(outputFile);

                startVideoActivity(ctx, classwork);

                Utils.saveToSharedPrefs(ctx, "currentVideo", id, "int");

            }catch(Exception e){
                e.printStackTrace();
            }
            playButton.setVisibility(View.VISIBLE);
            playVideoProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the EdoFile details on a worker thread and passes them through the file field to
     * onPostExecute, which runs on the main thread after doInBackground and shows the quality
     * dialog.
     */
    class DownloadUrlAsyncTask extends AsyncTask<String, String, String> {

        private Context ctx;
        private File outputFile;
        private ClassworkData classwork;
        private EdoFile file;

        private ImageButton imageButton;

        private ProgressBar progress;

        private String type;

        public DownloadUrlAsyncTask(Context ctx, File outputFile, ClassworkData classwork){
            this.ctx = ctx;
            this.outputFile = outputFile;
            this.classwork = classwork;
        }

        public void setImageButton(ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        public void setProgress(ProgressBar progress) {
            this.progress = progress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Downloading video URL for .." + classwork.getId());
            // The button is hidden only when a spinner was also given, so it is never hidden
            // without something in its place.
            if(progress != null){
                progress.setVisibility(View.VISIBLE);
                if(imageButton != null){
                    imageButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The returned "OK" is not read. The real result is the file field, which is null when
            // the request or JSON parsing failed.
            file  = getDownloadUrl(classwork.getId(), type);

            return "OK";
        }


        @Override
        protected void onPostExecute(String response) {
            try{

                DownloadVideoDialog downloadVideoDialog = new DownloadVideoDialog(ctx, file, classwork, outputFile);

                // The cancel and dismiss listeners both log the classwork id and its download
                // progress.
                downloadVideoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.out.println("Download dialog dismissed for " + classwork.getId() + " prog " + classwork.getDownloadProgress());
                        if(outputFile != null && classwork.getDownloadProgress() != null){
                            int progress = classwork.getDownloadProgress();
                        }
                    }
                });
                downloadVideoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        System.out.println("Download dialog dismissed for " + classwork.getId() + " prog " + classwork.getDownloadProgress());
                        if(outputFile != null && classwork.getDownloadProgress() != null){
                            int progress = classwork.getDownloadProgress();
                        }
                    }
                });
                // A failed or unreadable details request leaves no file: no dialog, the button comes back
                if(file != null)
                    downloadVideoDialog.show();
                else
                    Utils.createToast(ctx, "Could not load this video. Please try again.");

                // The spinner and button are restored once, after the dialog is shown or the toast
                // is given.
                if(progress != null){
                    progress.setVisibility(View.GONE);
                    if(imageButton != null){
                        imageButton.setVisibility(View.VISIBLE);
                    }
                }


            }catch(Exception e){
                e.printStackTrace();
            }

        }

        public void setDownloadType(String type) {
            this.type = type;
        }
    }

    // Streamed videos need their quality versions fetched from the server before playing
    private boolean isDownloadableVideo(ClassworkData classWork){
        // The file URL must be non-null, which displayVideo checks before calling. This is a plain
        // substring match on the whole URL.
        return classWork.getFile_url().contains("vimeo") || classWork.getFile_url().contains("streaming.videoapp");
    }

    /**
     * App-private files directory; the encrypted video copies are stored under a folder inside it.
     */
    private File fileStorageRoot(Context ctx){
        return ctx.getFilesDir();
    }

    /**
     * Does nothing unless both the id and the URL are set. The YouTube check runs first, so those
     * links never reach the server. A URL that is neither YouTube nor streamed is treated as a
     * local file path: its existence and length are logged, and the activity is started either
     * way.
     */
    private void displayVideo(ClassworkData classwork, Context ctx, ProgressBar progress, ImageButton imageButton){
        if(classwork.getId() != null && classwork.getFile_url() != null){
            if(classwork.getFile_url() != null && classwork.getFile_url().contains("youtube.com")){
                try{
                    // Left to any app that handles the link. When none does, startActivity throws,
                    // and the catch shows a toast asking for the YouTube app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(classwork.getFile_url()));
                    ctx.startActivity(intent);
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(ctx, "Please download YouTube app to view this video", Toast.LENGTH_LONG).show();
                }
            }else{
                try{
                    if(isDownloadableVideo(classwork)) {

                        // A null output file puts the dialog in play mode. The "player" type makes
                        // getDownloadUrl add the player query flag.
                        DownloadUrlAsyncTask downloadUrlAsyncTask = new DownloadUrlAsyncTask(ctx, null, classwork);
                        downloadUrlAsyncTask.setDownloadType("player");
                        downloadUrlAsyncTask.setImageButton(imageButton);
                        downloadUrlAsyncTask.setProgress(progress);
                        // Running on the thread pool lets this fetch run alongside other
                        // AsyncTasks instead of waiting behind them on the default serial
                        // executor. Versions older than Honeycomb fall back to execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            downloadUrlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, classwork.getFile_url(), null);
                        else
                            downloadUrlAsyncTask.execute(classwork.getFile_url(), null);
                    }else{
                        File videoFile = new File(classwork.getFile_url());
                        System.out.println("Playing video from " + videoFile + " file " + videoFile.exists() + " length " +videoFile.length());
                        startVideoActivity(ctx, classwork);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the layout manager never asks to bind a position.
        if(mDataset == null)
            return 0;
        else
            return mDataset.size();
    }

    // Fetches the video's file details (versions, HLS URL) from the server
    private EdoFile getDownloadUrl(Integer videoId, String type) {
        // Makes a blocking network call and is only called from doInBackground methods. Video id
        // 42 builds a request path ending in "getVideo/42". When the type passes the check, only
        // the fixed "?type=player" flag is added; the type's own text is never sent.
        InputStream inputStream = null;

        try {
            String playUrl = "https://test.videoapp.example:8443/app/service/getVideo/" + videoId;
            if (type != null && type != "") {
                playUrl = playUrl + "?type=player";
            }
            System.out.println("Using download URL as " + playUrl);

            URL url = new URL(playUrl);
            inputStream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            StringBuilder jsonData = new StringBuilder();

            int readVal = 0;

            // Read all the text returned by the server
            while ((readVal = reader.read()) != -1) {
                jsonData.append((char) readVal);
            }
            System.out.println("Download URL found as ... " + jsonData);
            // Parses the body into an EdoFile. Any failure, whether in the network call or in
            // parsing, is logged and gives null. The stream is closed in the finally block on both
            // paths.
            return Utils.convertJson(EdoFile.class, jsonData.toString());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return null;
    }

}
