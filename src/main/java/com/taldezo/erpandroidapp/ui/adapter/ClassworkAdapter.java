/*
 * Shows a list of classwork items (videos, images and documents) in a RecyclerView, with per-row
 * buttons to download, play or open, mark as read, delete a downloaded video, and give feedback.
 * Videos on streaming hosts first go through a server lookup and a quality dialog, then download
 * through the shared Fetch instance. Other files download through an AsyncTask over a plain URL
 * connection. Both kinds of download report to updateProgress, which keeps the item, the static
 * progress map, a notification and the row in step. notifyCompleted stores the finished path in
 * shared preferences, where bind later finds it. setConfig must run before the first view holder
 * is created, because that creation attaches the listener and builds the notification objects.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.java.EdoFile;
import com.taldezo.erpandroidapp.ui.classwork.DownloadsFragment;
import com.taldezo.erpandroidapp.ui.classwork.FeedbackActivity;
import com.taldezo.erpandroidapp.ui.media.CustomMediaController;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.ui.media.YoutubeFullscreenActivity;
import com.taldezo.erpandroidapp.util.EncryptionUtils;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Func;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is both the list's adapter and the owner of download state: every download path,
 * whether Fetch or AsyncTask, ends in updateProgress or notifyCompleted here, which find the item
 * by classwork id in mDataset.
 */
public class ClassworkAdapter  extends RecyclerView.Adapter<ClassworkAdapter.ClassworkViewHolder> {

    /**
     * Ten seconds, passed to postDelayed in the Fetch error handler before each retry.
     */
    public static final int DOWNLOAD_RETRY_PERIOD_MILLIS = 10 * 1000;
    /**
     * The Fetch error handler asks for a retry on the first three errors of a download and gives
     * up on the fourth.
     */
    public static final int MAX_DOWNLOAD_RETRIES = 3;
    /**
     * Two billion bytes, compared in hasEnoughSpace against the summed size of the files directly
     * in the app's files directory.
     */
    public static final int MAX_DOWNLOADABLE_SPACE = 2000000000;
    /**
     * Rows in display order; null is allowed and counts as zero items in getItemCount.
     */
    private List<ClassworkData> mDataset;
    /**
     * The Fetch instance from setConfig; it enqueues, lists, cancels, retries and removes video
     * downloads, and startDownloadTask shows a toast instead when it is null.
     */
    private Fetch config;
    /**
     * A single builder reused for every download notification, so each updateProgress or
     * setProgressCompleted call overwrites its title, text and progress before posting; the
     * notification id is the classwork id.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Created once, together with mBuilder, by setupNotificationService on the first view holder.
     */
    private NotificationManager mNotifyManager;
    private DataSource.Factory dataSourceFactory;
    /**
     * Static, so it is shared by every adapter instance: it maps a classwork id to its last
     * percentage, lets bind restore progress into a freshly loaded item, and loses entries on
     * negative progress or completion.
     */
    private static Map<Integer, Integer> progressMap = new HashMap<>();
    /** The one Fetch listener of this adapter, once added. */
    private FetchListener fetchListener;
    /** Retries already asked for each failed Fetch download, by download id. */
    private Map<Integer, Integer> retries = new HashMap<>();
    /**
     * Passed as an intent extra to the full-screen player on each video launch.
     */
    private boolean skipReadAck;
    /**
     * When set, every bound row shows its more-options button, which offers deletion of the
     * downloaded file.
     */
    private boolean deleteVideo;
    /**
     * Supplies the login id and student id sent by markAsRead, so it must be non-null before any
     * read acknowledgement is posted.
     */
    private UserInfo studentInfo;

    public List<ClassworkData> getmDataset() {
        return mDataset;
    }

    /**
     * A null list is ignored and the current list stays; otherwise the whole list is redrawn.
     */
    public void setmDataset(List<ClassworkData> mDataset) {
        if (mDataset != null) {
            this.mDataset = mDataset;
            notifyDataSetChanged();
        }
    }

    /**
     * Told to toggle its layout after a downloaded video is deleted, so it can react when the list
     * empties.
     */
    private DownloadsFragment downloadsFragment;

    public void setDownloadsFragment(DownloadsFragment downloadsFragment) {
        this.downloadsFragment = downloadsFragment;
    }

    public void setDeleteVideo(boolean deleteVideo) {
        this.deleteVideo = deleteVideo;
    }

    public void setSkipReadAck(boolean skipReadAck) {
        this.skipReadAck = skipReadAck;
    }

    /**
     * Holds one row's views; the constructor hides the mark-as-read and more-options buttons, and
     * only onBindViewHolder brings the latter back, when deleteVideo is set.
     */
    public static class ClassworkViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public PlayerView videoView;
        public ImageView imageView;
        private ProgressBar playVideoProgress;
        private boolean isPlaying;
        private ImageButton downloadIcon;
        private ProgressBar downloadProgress;
        public TextView downloadProgressNumber;
        private TextView downloadResult;
        /**
         * One dp in pixels, rounded, used as a multiplier for the image height and the feedback
         * padding.
         */
        private int dpAsPixels;
        private ImageButton playVideo;
        private boolean imageFullScreen;
        public Context ctx;
        private TextView uploader;
        private ImageButton moreOptionsButton;
        private TextView uploadedDate;
        private ProgressBar markAsReadProgress;
        private ImageButton markAsRead;
        private ConstraintLayout feedbackConstraint;
        private TextView feedback;
        private TextView feedbackResponse;
        private TextView yourFeedbackSubtitle;
        private TextView responseSubtitle;

        public ClassworkViewHolder(View view, Context ctx) {
            super(view);
            title = view.findViewById(R.id.titleTextView);
            description = view.findViewById(R.id.descriptionTextView);
            videoView = view.findViewById(R.id.videoView);
            imageView = view.findViewById(R.id.classworkImageView);
            downloadIcon = view.findViewById(R.id.downloadContentButton);
            playVideo = view.findViewById(R.id.playVideoButton);
            downloadResult = view.findViewById(R.id.downloadProgressTextView);
            downloadProgress = view.findViewById(R.id.downloadProgress);
            uploader = view.findViewById(R.id.uploadedByTextView);
            uploadedDate = view.findViewById(R.id.dateTextView);
            playVideoProgress = view.findViewById(R.id.playVideoProgress);
            markAsReadProgress = view.findViewById(R.id.markAsReadProgress);
            markAsRead = view.findViewById(R.id.markAsReadButton);
            feedbackConstraint = view.findViewById(R.id.feedbackConstraint);
            feedback = view.findViewById(R.id.feedback);
            yourFeedbackSubtitle = view.findViewById(R.id.yourFeedbackSubtitle);
            responseSubtitle = view.findViewById(R.id.responseSubtitle);
            feedbackResponse = view.findViewById(R.id.feedbackResponse);
            moreOptionsButton = view.findViewById(R.id.moreOptionsButton);
            downloadProgressNumber = view.findViewById(R.id.downloadProgressNumberTextView);
            this.ctx = ctx;
            markAsRead.setVisibility(View.GONE);
            moreOptionsButton.setVisibility(View.GONE);
            final float scale = ctx.getResources().getDisplayMetrics().density;
            // Rounds the density to whole pixels: at density 2.75 this gives (int)(2.75 + 0.5) =
            // 3, so a 200 dp image becomes 600 px.
            dpAsPixels = (int) (1 * scale + 0.5f);
        }

        /**
         * Redraws every part of the row from the item, because holders are recycled and would
         * otherwise keep the previous item's visibility and images.
         */
        private void bind(ClassworkData classworkData) {
            title.setText(Utils.generalFont(classworkData.getTitle()));
            if (classworkData.getDescription() != null && !TextUtils.isEmpty(classworkData.getDescription())) {
                description.setText(Utils.generalFont(classworkData.getDescription()));
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            uploader.setText(classworkData.getStaff_name());
            if (classworkData.getCreatedDateString() != null) {
                uploadedDate.setText(classworkData.getCreatedDateString());
            } else {
                uploadedDate.setText(Utils.convertDate(classworkData.getCreated_date(), "MMM dd"));
            }
            playVideo.setImageResource(R.drawable.ic_play_video);
            downloadIcon.setImageResource(R.drawable.ic_file_download_black);
            long download_length = 0;
            // The key "download-<id>" holds the local path written by saveDownloadedFileReference
            // after a finished download, or null after deletion.
            String downloadedFile = (String) Utils.getSharedPrefsValue(ctx, "String", "download-" + classworkData.getId());
            File file = null;
            if (downloadedFile != null) {
                file = new File(downloadedFile);
                download_length = file.length();
            }
            System.out.println("Saved path is " + downloadedFile + " for " + classworkData.getTitle() + " file size " + download_length);
            // A saved file that still exists wins over every other case: the item's file_url is
            // switched to the local path, so later play, open and delete actions act on the file
            // on disk.
            if (downloadedFile != null && !TextUtils.isEmpty(downloadedFile) && file.exists()) {
                downloadProgress.setVisibility(View.GONE);
                downloadProgressNumber.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                classworkData.setFile_url(downloadedFile);
                System.out.println("Download icon gone for " + classworkData.getTitle() + " file URL " + classworkData.getFile_url());
            } else if (classworkData.getFile_url() != null && classworkData.getFile_url().contains("youtube.com")) {
                downloadIcon.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                downloadProgressNumber.setVisibility(View.GONE);
                System.out.println("Download icon gone for Youtube video " + classworkData.getTitle());
            } else if (classworkData != null && classworkData.getDownloadProgress() != null && classworkData.getDownloadProgress() >= 0) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgressNumber.setVisibility(View.VISIBLE);
                downloadProgressNumber.setText(classworkData.getDownloadProgress() + "%");
                downloadIcon.setImageResource(R.drawable.ic_baseline_cancel_24);
                System.out.println("Download icon gone for " + classworkData.getTitle() + " progress visible for " + classworkData.getDownloadProgress());
            } else {
                downloadProgressNumber.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
                downloadIcon.setImageResource(R.drawable.ic_file_download_black);
                System.out.println("Download icon visible progress gone for " + classworkData.getTitle());
            }
            // All media views start hidden, so the type branches below only switch on what their
            // type needs.
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            playVideo.setVisibility(View.GONE);
            playVideo.setImageResource(R.drawable.ic_play_video);
            // Videos show the play button over the image area; no thumbnail is loaded into the
            // image view.
            if (classworkType(classworkData, "Video")) {
                playVideo.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            } else if (classworkType(classworkData, "Image")) {
                imageView.setVisibility(View.VISIBLE);
                // Fixes the image at 200 dp tall, for example 600 px at the density traced in the
                // constructor.
                imageView.getLayoutParams().height = dpAsPixels * 200;
                imageView.requestLayout();
                // Images never show the download icon, even if an earlier branch made it visible;
                // Picasso loads the picture straight from file_url.
                downloadIcon.setVisibility(View.GONE);
                Picasso.get().load(classworkData.getFile_url()).into(imageView);
            } else if (classworkType(classworkData, "Document")) {
                imageView.setVisibility(View.GONE);
                // A document whose URL contains "http" is still remote and can be downloaded;
                // otherwise it is a local path, and the play button turns into an open-file
                // button.
                if (classworkData.getFile_url() != null && classworkData.getFile_url().contains("http")) {
                    downloadIcon.setVisibility(View.VISIBLE);
                } else {
                    playVideo.setVisibility(View.VISIBLE);
                    playVideo.setImageResource(R.drawable.ic_open_file);
                    downloadIcon.setVisibility(View.GONE);
                }
            }
            // Copies a progress kept in the static map into the item, so a list reloaded while a
            // download runs picks the percentage back up.
            if (classworkData.getId() != null && progressMap.get(classworkData.getId()) != null) {
                classworkData.setDownloadProgress(progressMap.get(classworkData.getId()));
            }
            // Only the status "Completed" shows the read icon; any other status, null included,
            // shows the mark-as-read icon.
            if (classworkData.getStatus() != null && classworkData.getStatus().equals("Completed")) {
                markAsRead.setImageResource(R.drawable.ic_content_read_ack);
            } else {
                markAsRead.setImageResource(R.drawable.ic_mark_as_read);
            }
            if (classworkData.getFeedback_text() != null) {
                // The feedback area gets 16 dp of padding only when there is feedback text to
                // show.
                feedbackConstraint.setPadding(16 * dpAsPixels, 16 * dpAsPixels, 16 * dpAsPixels, 16 * dpAsPixels);
                yourFeedbackSubtitle.setVisibility(View.VISIBLE);
                feedback.setVisibility(View.VISIBLE);
                feedback.setText(classworkData.getFeedback_text());
            } else {
                yourFeedbackSubtitle.setVisibility(View.GONE);
                feedback.setVisibility(View.GONE);
            }
            if (classworkData.getReply() != null) {
                feedbackResponse.setText(classworkData.getReply());
                responseSubtitle.setVisibility(View.VISIBLE);
                feedbackResponse.setVisibility(View.VISIBLE);
            } else {
                responseSubtitle.setVisibility(View.GONE);
                feedbackResponse.setVisibility(View.GONE);
            }
            isPlaying = false;
        }
    }

    /**
     * A listener is attached only when a Fetch instance was set and is still open, and only once
     * per adapter: the first view holder created adds it. setConfig must come before view holders
     * are created, or no listener is added.
     */
    private void setupDownloadConfig(Context context) {
        System.out.println("Got config as  .. " + config);
        // The listener field guards against adding a second listener from later view holders; a
        // closed Fetch is skipped.
        if (fetchListener == null && config != null && !config.isClosed()) {
            fetchListener = getFetchListener(context);
            this.config.addListener(fetchListener);
        }
    }

    public void setConfig(Fetch config) {
        this.config = config;
    }

    /**
     * Opens the full-screen player on file_url, which may be a remote URL, a local downloaded path
     * or an HLS URL chosen in the quality dialog; a URL containing "m3u8" also sets the "hls"
     * flag.
     */
    private void startVideoActivity(Context ctx, ClassworkData classworkData) {
        Intent videoIntent = new Intent(ctx, FullScreenActivity.class);
        videoIntent.putExtra("url", classworkData.getFile_url());
        videoIntent.putExtra("classworkId", classworkData.getId());
        videoIntent.putExtra("fullScreenInd", "y");
        videoIntent.putExtra("skipReadAck", skipReadAck);
        if (classworkData.getFile_url() != null && classworkData.getFile_url().contains("m3u8")) {
            videoIntent.putExtra("hls", true);
        }
        ctx.startActivity(videoIntent);
    }

    /**
     * The YouTube player gets only the URL and the classwork id, not the skipReadAck flag.
     */
    private void startYoutubeVideoActivity(Context ctx, ClassworkData classworkData) {
        Intent videoIntent = new Intent(ctx, YoutubeFullscreenActivity.class);
        videoIntent.putExtra("url", classworkData.getFile_url());
        videoIntent.putExtra("classworkId", classworkData.getId());
        ctx.startActivity(videoIntent);
    }

    /**
     * Exact, case-sensitive match on the item's type; a null type matches nothing.
     */
    private static boolean classworkType(ClassworkData classworkData, String type) {
        return classworkData.getType() != null && classworkData.getType().equals(type);
    }

    private static String extractYTId(String ytUrl) {
        String youTubeUrlRegEx = "^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch?v=)([^#&?]*).*$";
        String videoId = null;
        Pattern compiledPattern = Pattern.compile(youTubeUrlRegEx, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(ytUrl);
        if (matcher.matches()) {
            videoId = matcher.group(1);
        }
        return videoId;
    }

    /**
     * Picks how to play a video: a YouTube video_url opens the YouTube activity, a file_url that
     * is not on a streaming host is played directly, and a streaming-host URL first goes through
     * the server lookup and quality dialog.
     */
    private void displayVideo(PlayerView videoView, ClassworkData classworkData, Context ctx, ProgressBar playVideoProgress, ImageButton playButton) {
        // Both the id and video_url must be present, even though only the YouTube check reads
        // video_url; the other paths play file_url.
        if (classworkData.getId() == null || classworkData.getVideo_url() == null) return;
        if (classworkData.getVideo_url() != null && classworkData.getVideo_url().contains("youtube.com")) {
            try {
                startYoutubeVideoActivity(ctx, classworkData);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ctx, "Please download YouTube app to view this video" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        try {
            // After a download, bind has replaced file_url with a local path that matches none of
            // the streaming-host substrings, so the local file is played here.
            if (!isDownloadableVideo(classworkData)) {
                // The File object is only used for the log line below.
                File videoFile = new File(classworkData.getFile_url());
                System.out.println("Playing video from " + videoFile + " file " + videoFile.exists() + " length " + videoFile.length());
                startVideoActivity(ctx, classworkData);
            } else {
                // A null output file puts the task and its dialog in play mode; the "player" type
                // adds a query parameter to the lookup, and the spinner replaces the play button
                // while the lookup runs.
                DownloadUrlAsyncTask downloadUrlAsyncTask = new DownloadUrlAsyncTask(ctx, null, classworkData);
                downloadUrlAsyncTask.setDownloadType("player");
                downloadUrlAsyncTask.setImageButton(playButton);
                downloadUrlAsyncTask.setProgress(playVideoProgress);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downloadUrlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, classworkData.getFile_url(), null);
                else
                    downloadUrlAsyncTask.execute(classworkData.getFile_url(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class PlayVideoAsyncTask extends AsyncTask<String, String, String> {

        private Context ctx;
        private Integer id;
        private PlayerView videoView;
        private CustomMediaController mediaController;
        private ProgressBar playVideoProgress;
        private ImageButton playButton;
        private ClassworkData classwork;
        private String videoUrl;

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public PlayVideoAsyncTask(Context ctx, Integer id, PlayerView videoView, CustomMediaController mediaController, ProgressBar playVideoProgress, ImageButton playButton, ClassworkData classwork) {
            this.ctx = ctx;
            this.id = id;
            this.videoView = videoView;
            this.mediaController = mediaController;
            this.playVideoProgress = playVideoProgress;
            this.playButton = playButton;
            this.classwork = classwork;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Decrypting file ..");
            playVideoProgress.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String videoPath = videoUrl;
            if (videoPath != null) {
                if (videoPath.contains("vimeo")) {
                    EdoFile downloadFile = getDownloadUrl(id, null);

                    if (downloadFile != null) {
                        if (!TextUtils.isEmpty(downloadFile.getHlsUrl())) {
                            System.out.println("Playing video online with HLS " + downloadFile.getHlsUrl());
                            videoPath = downloadFile.getHlsUrl();
                        } else {
                            System.out.println("Playing video online " + downloadFile.getDownloadUrl());
                            videoPath = downloadFile.getDownloadUrl();
                        }
                    }
                }
                return videoPath;
            }
            String outputFile = ctx.getCacheDir().getAbsolutePath() + File.separator + "decrypted.mp4";
            EncryptionUtils.decryptFile(fileStorageRoot(ctx) + File.separator + "taldezo" + File.separator + id + "_enc", outputFile, ctx, id);
            System.out.println("Playing video from temp file " + outputFile);
            return outputFile;
        }

        @Override
        protected void onPostExecute(String path) {
            try {
                classwork.setFile_url(path);
                startVideoActivity(ctx, classwork);
                Utils.saveToSharedPrefs(ctx, "currentVideo", id, "int");
            } catch (Exception e){
                e.printStackTrace();
            }
            playButton.setVisibility(View.VISIBLE);
            playVideoProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Every Fetch download carries its classwork id as a string tag (set in startDownloadTask);
     * the handlers parse it back and route the event to updateProgress or notifyCompleted. Only
     * cancel, error, progress and completion act.
     */
    private FetchListener getFetchListener(Context context) {
        return new FetchListener() {
            @Override
            public void onQueued(Download download) {

            }

            @Override
            public void onPaused(Download download) {

            }

            @Override
            public void onDeleted(Download download) {

            }

            @Override
            public void onRemoved(Download download) {

            }

            @Override
            public void onResumed(Download download) {
                System.out.println("Resumed ==> " + download.getId());
            }

            @Override
            public void onCancelled(Download download) {
                System.out.println("Cancelled ==> " + download.getId());
                // Progress -1 clears the item's progress and its map entry in updateProgress, so
                // the row shows the download icon again.
                Integer id = new Integer(download.getTag());
                updateProgress(id, -1, "Cancelled");
                // Removing the record from Fetch keeps downloadData's running check from seeing
                // this download again.
                config.remove(download.getId());
            }

            @Override
            public void onError(Download download) {
                System.out.println("Failed ==> " + download.getId() + " Retrying ..");
                // A retry is asked for after DOWNLOAD_RETRY_PERIOD_MILLIS (in milliseconds), at most
                // MAX_DOWNLOAD_RETRIES times; the progress update then labels the item "Waiting ..".
                // A download that still fails (its file gone from the server) is given up.
                Integer tries = retries.get(download.getId());
                // For example, the first error finds no count, stores 1 and retries; the fourth
                // finds 3, removes the download and marks the row "Download failed".
                if (tries != null && tries >= MAX_DOWNLOAD_RETRIES) {
                    config.remove(download.getId());
                    updateProgress(new Integer(download.getTag()), -1, "Download failed");
                    return;
                }
                retries.put(download.getId(), tries == null ? 1 : tries + 1);
                // The retry is posted on the main looper and runs ten seconds later; the row
                // meanwhile keeps the last percentage, labelled "Waiting .." in the notification.
                new Handler(Looper.getMainLooper()).postDelayed(() -> config.retry(download.getId()), DOWNLOAD_RETRY_PERIOD_MILLIS);
                Integer id = new Integer(download.getTag());
                updateProgress(id, download.getProgress(), "Failed");
            }

            @Override
            public void onProgress(Download download, long etaMilliseconds, long downloadedBytesPerSecond) {

                System.out.println("Progress ==> " + download.getProgress() + " for " + download.getTag());
                // Downloads without a tag are not matched to any item, so they are skipped.
                if(download.getTag() != null) {
                    Integer id = new Integer(download.getTag());
                    updateProgress(id, download.getProgress(), null);
                }
            }

            @Override
            public void onCompleted(Download download) {
                System.out.println("Completed ==> " + download.getId() + " at " + download.getFile());
                Integer id = new Integer(download.getTag());
                // The context is the one captured when the first view holder was created, and it
                // is used for the shared-preferences write in notifyCompleted.
                notifyCompleted(id, download.getFile(), context);
                // Removed from Fetch only after the path is recorded, so a later tap no longer
                // finds it running.
                config.remove(download.getId());
            }
        };
    }

    /**
     * A null list is allowed; addData creates one when needed.
     */
    public ClassworkAdapter(List<ClassworkData> myDataset, UserInfo studentInfo) {
        mDataset = myDataset;
        this.studentInfo = studentInfo;
    }

    /**
     * Builds a progressive media source for the given URL
     */
    private MediaSource buildMediaSource(String url, Context ctx) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(ctx, "edofox-media");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
    }

    /**
     * A paginated call appends to the current list; any other call replaces it. For example, [A]
     * with [B, C] paginated gives [A, B, C], and unpaginated gives [B, C].
     */
    public void addData(List<ClassworkData> data, boolean paginated) {
        if (mDataset == null) mDataset = new ArrayList<>();
        if (paginated) {
            mDataset.addAll(data);
        } else {
            mDataset = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public ClassworkAdapter.ClassworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        System.out.println("Create view called ...");
        Context context = parent.getContext();
        View classworkView = LayoutInflater.from(context)
                .inflate(R.layout.classwork_item, parent, false);
        // The download listener, and the notification manager and builder that updateProgress
        // relies on, are created here, on the first holder.
        setupDownloadConfig(context);
        setupNotificationService(context);
        return new ClassworkViewHolder(classworkView, context);
    }

    @Override
    public void onBindViewHolder(ClassworkViewHolder holder, int position) {
        // The item and holder are captured by each listener set below, so every bind replaces the
        // listeners of a recycled holder.
        ClassworkData currentClasswork = mDataset.get(position);
        holder.bind(currentClasswork);

        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel icon is shown at once; a negative result means the storage-limit
                // dialog took over and the row goes back to the download icon until the user
                // decides there.
                holder.downloadIcon.setImageResource(R.drawable.ic_baseline_cancel_24);
                holder.downloadProgress.setVisibility(View.VISIBLE);
                // False asks for the storage-space check; the dialog's DOWNLOAD button calls again
                // with true to skip it.
                long result = downloadData(holder.ctx, currentClasswork, false);
                if (result < 0) {
                    holder.downloadProgress.setVisibility(View.GONE);
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.playVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the document or play the video
                if (classworkType(currentClasswork, "Document")) {
                    try {
                        String filePath = currentClasswork.getFile_url();
                        Uri fileUri = FileProvider.getUriForFile(holder.ctx,
                                holder.ctx.getPackageName() + ".provider", new File(filePath));
                        Utils.openFile(filePath, fileUri, holder.ctx);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(holder.ctx, "Could not open file", Toast.LENGTH_LONG).show();
                    }
                } else
                    displayVideo(holder.videoView, currentClasswork, holder.ctx, holder.playVideoProgress, holder.playVideo);
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the image or play the video
                if (classworkType(currentClasswork, "Image")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(currentClasswork.getFile_url()), "image/*");
                    holder.ctx.startActivity(intent);
                } else if (classworkType(currentClasswork, "Video")) {
                    displayVideo(holder.videoView, currentClasswork, holder.ctx, holder.playVideoProgress, holder.playVideo);
                }
            }
        });
        holder.markAsRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the button and spinner makes markAsRead show its progress and update the
                // icon on success.
                markAsRead(holder.ctx, "Completed", currentClasswork, holder.markAsRead, holder.markAsReadProgress);
            }
        });
        // Only turned on here; the constructor hides the button for every new holder.
        if (deleteVideo) {
            holder.moreOptionsButton.setVisibility(View.VISIBLE);
        }
        holder.moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(holder.ctx, holder.moreOptionsButton);
                popup.inflate(R.menu.classwork_more_actions);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.delete_video:
                                new AlertDialog.Builder(holder.ctx)
                                        .setTitle("Confirm Delete")
                                        .setMessage("Do you really want to remove this video from your phone memory? You will have to download it again to watch it offline.")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                    // The path is the local file recorded at download
                                                    // time, since bind switched file_url to it.
                                                    File file = new File(currentClasswork.getFile_url());
                                                    if (file.exists()) {
                                                        if (file.delete()) {
                                                            // Clearing the key makes a later bind treat the item
                                                            // as not downloaded.
                                                            Utils.saveToSharedPrefs(holder.ctx, "download-" + currentClasswork.getId(), null, "String");
                                                            Utils.removeFromDownloads(holder.ctx, currentClasswork);
                                                            // The bound position may be stale after earlier removals
                                                            int currentPosition = holder.getAdapterPosition();
                                                            if (currentPosition == RecyclerView.NO_POSITION) {
                                                                currentPosition = position;
                                                            }
                                                            // The item leaves this list; the downloads list kept
                                                            // by Utils was updated just before.
                                                            mDataset.remove(currentPosition);
                                                            notifyItemRemoved(currentPosition);
                                                            Utils.createToast(holder.ctx, "File deleted successfully!");
                                                            if (downloadsFragment != null) {
                                                                downloadsFragment.toggleDownloadsDataLayout();
                                                            }
                                                        } else {
                                                            Utils.createToast(holder.ctx, "Could not delete the video. Please try again or check permissions");
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Utils.createToast(holder.ctx, "Could not delete the file!");
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                                return true;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        // A tap on the item opens its feedback form; DrawerActivity passes the result (request code
        // 2) back to the list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback screen gets the classwork id, the current feedback text and any
                // attachment.
                Intent intent = new Intent(holder.ctx, FeedbackActivity.class);
                intent.putExtra("classworkId", currentClasswork.getId());
                intent.putExtra("feedbackText", currentClasswork.getFeedback_text());
                intent.putExtra("attachment", currentClasswork.getAttachment());
                ((Activity) holder.ctx).startActivityForResult(intent, 2);
            }
        });
        // Feedback text opens the attachment only when there is one; otherwise the listener is
        // cleared so a recycled row does not keep the previous item's handler.
        if (currentClasswork.getAttachment() != null) {
            holder.feedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtils.downloadFileToOpen(currentClasswork.getAttachment(), holder.ctx, "/feedback.", null);
                }
            });
        } else {
            holder.feedback.setOnClickListener(null);
            holder.feedback.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * Starts or offers a download and returns -1 when the storage-limit dialog was shown, 0
     * otherwise; 0 only means the request was handed on, since the work itself finishes
     * asynchronously. Files go into the app's files directory as "<millis>_<id>.mp4" for videos
     * and "<millis>_<id>" for other types, to which DownloadFileFromURL may add a file name.
     */
    public long downloadData(Context ctx, ClassworkData classworkData, boolean fileLimit) {
        Utils.storagePermissions((Activity)ctx, 1);
        File file;
        if (classworkType(classworkData, "Video")) {
            file = new File(fileStorageRoot(ctx), System.currentTimeMillis() + "_" + classworkData.getId() + ".mp4");
        } else {
            file = new File(fileStorageRoot(ctx), System.currentTimeMillis() + "_" + classworkData.getId());
        }
        // The space check is skipped when fileLimit is true, which is how the dialog's DOWNLOAD
        // button gets past it.
        if (!hasEnoughSpace(ctx) && !fileLimit) {
            new AlertDialog.Builder(ctx)
                    .setTitle("Too many downloads")
                    .setMessage("You have downloaded too many videos in your phone memory. We recommend deleting some of the downloads before proceeding. Do you still want to download this video now?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloadData(ctx, classworkData, true);
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /** If user aborts, the progress is considered cancelled */
                            updateProgress(classworkData.getId(), -1, "Cancelled");
                        }
                    })
                    .setCancelable(false)
                    .show();
            /** Signifies an error */
            return -1;
        } else {
            // Streaming-host videos are first checked against Fetch's downloads: one tagged with
            // this item's id means a download is running and the user is offered a cancel;
            // otherwise the server lookup and quality dialog follow, with this file as the target.
            if (isDownloadableVideo(classworkData)) {
                config.getDownloads(new Func<List<? extends Download>>() {
                    @Override
                    public void call(List<? extends Download> downloads) {
                        boolean isDownloadRunning = false;
                        Integer downloadId = null;
                        if (downloads != null && downloads.size() > 0) {
                            System.out.println("Downloads size found as " + downloads.size());
                            for (Download download : downloads) {
                                // Tags are compared with the id as a string; if several match, the
                                // last one found is the one offered for cancelling.
                                if (download.getTag() != null && download.getTag().equals(classworkData.getId().toString())) {
                                    downloadId = download.getId();
                                    isDownloadRunning = true;
                                }
                            }
                        }
                        if (isDownloadRunning && downloadId != null) {
                            try {
                                Integer currentDownloadId = downloadId;
                                AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(ctx);
                                cancelBuilder
                                        .setTitle("Cancel Download")
                                        .setMessage("Download in progress. Do you want to cancel it?")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Fetch then reports onCancelled, whose handler
                                                // clears the progress and removes the record; the
                                                // item's progress is also cleared here at once.
                                                config.cancel(currentDownloadId);
                                                classworkData.setDownloadProgress(null);
                                            }
                                        })
                                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.createToast(ctx, "Error occurred");
                            }
                            return;
                        }
                        // With an output file the dialog runs in download mode, and the chosen
                        // version's URL goes to startDownloadTask.
                        DownloadUrlAsyncTask downloadUrlAsyncTask = new DownloadUrlAsyncTask(ctx, file, classworkData);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            downloadUrlAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, classworkData.getFile_url(), file.getAbsolutePath());
                        else
                            downloadUrlAsyncTask.execute(classworkData.getFile_url(), file.getAbsolutePath());
                    }
                });
            } else {
                // Anything not on a streaming host skips the lookup and dialog and downloads from
                // file_url directly.
                startDownloadTask(ctx, classworkData, file);
            }
        }
        /** Signifies a success */
        return 0;
    }

    /**
     * Decides by substrings of file_url whether an item needs the server lookup and quality
     * dialog; a local path recorded after download matches none of them.
     */
    private boolean isDownloadableVideo(ClassworkData classworkData) {
        return classworkData.getFile_url().contains("vimeo") || classworkData.getFile_url().contains("streaming.example") || classworkData.getFile_url().contains(".m3u8") || classworkData.getFile_url().contains("mogii");
    }

    /**
     * Videos go to Fetch with high priority and the classwork id as tag, so their progress arrives
     * through the Fetch listener; other files go to DownloadFileFromURL, which reports through
     * onProgressUpdate and notifyCompleted.
     */
    private void startDownloadTask(Context ctx, ClassworkData classworkData, File file) {
        if (classworkType(classworkData, "Video")) {
            Timer myTimer = new Timer();
            Request request = new Request(classworkData.getFile_url(), file.getAbsolutePath());
            request.setPriority(Priority.HIGH);
            request.setTag(classworkData.getId().toString());
            if (config == null) {
                Utils.createToast(ctx, "Please go back and try gain");
            } else {
                // The success and error callbacks only log; progress and failures are handled by
                // the listener added in setupDownloadConfig.
                config.enqueue(request, new Func<Download>() {
                    @Override
                    public void call(Download download) {
                        System.out.println("Download done " + download.getId());
                    }
                }, new Func<com.tonyodev.fetch2.Error>() {
                    @Override
                    public void call(com.tonyodev.fetch2.Error error) {
                        System.out.println("Download failed " + error.getValue());
                    }
                });
            }
        } else {
            DownloadFileFromURL downloadTask = new DownloadFileFromURL(ctx, classworkData.getId(), classworkData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, classworkData.getFile_url(), file.getAbsolutePath());
            else
                downloadTask.execute(classworkData.getFile_url(), file.getAbsolutePath());
        }
    }

    /**
     * The app's private files directory, used both for download targets and for the space check.
     */
    private File fileStorageRoot(Context ctx) {
        return ctx.getFilesDir();
    }

    /**
     * Sums the lengths of the entries directly inside the files directory, without descending into
     * subdirectories. For example, three files of 800,000,000 bytes give 2,400,000,000, above the
     * limit, so it returns false. An empty directory returns true.
     */
    private boolean hasEnoughSpace(Context ctx) {
        File file = ctx.getFilesDir();
        long totalSize = 0;
        if (file != null && file.listFiles().length > 0) {
            final File[] files = file.listFiles();
            for (final File f : files) {
                totalSize += f.length();
                System.out.println("Size is " + f.length());
            }
            System.out.println("Total  " + totalSize);
            if (totalSize > MAX_DOWNLOADABLE_SPACE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the user choose among the versions returned by the lookup, where index 0 is high, 1
     * medium and 2 low quality. A non-null output file means download mode; null means play mode,
     * which also offers the automatic option.
     */
    class DownloadVideoDialog extends Dialog implements android.view.View.OnClickListener {

        private Context ctx;
        private Button download;
        private RadioGroup videoQualitySelected;
        private RadioButton high;
        private RadioButton medium;
        private RadioButton low;
        private EdoFile file;
        private ClassworkData data;
        private TextView warning;
        private File output;
        private RadioButton auto;

        public DownloadVideoDialog(Context ctx, EdoFile file, ClassworkData data, File output) {
            super(ctx);
            this.ctx = ctx;
            this.file = file;
            this.data = data;
            this.output = output;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.alert_video_resolutions);
            download = findViewById(R.id.downloadVideoButton);
            videoQualitySelected = findViewById(R.id.videoQualityRadioGroup);
            warning = findViewById(R.id.downloadWarningTextView);
            high = findViewById(R.id.videoQualityHighRadioButton);
            medium = findViewById(R.id.videoQualityMediumRadioButton);
            low = findViewById(R.id.videoQualityLowRadioButton);
            auto = findViewById(R.id.videoQualityAutoRadioButton);
            if (file.getVersions() != null) {
                if (file.getVersions().size() > 0 && file.getVersions().get(0).getSize() != null) {
                    // Bytes are divided by 1,048,576 and rounded, and the int result is stored as
                    // a float. For example, 157,286,400 bytes shows as "High (150.0 MBs)".
                    float size = Math.round(file.getVersions().get(0).getSize().floatValue() / (1024 * 1024));
                    high.setText("High (" + size + " MBs)");
                }
                if (file.getVersions().size() > 1 && file.getVersions().get(1).getSize() != null) {
                    float size = Math.round(file.getVersions().get(1).getSize().floatValue() / (1024 * 1024));
                    medium.setText("Medium (" + size + " MBs)");
                }
                if (file.getVersions().size() > 2 && file.getVersions().get(2).getSize() != null) {
                    float size = Math.round(file.getVersions().get(2).getSize().floatValue() / (1024 * 1024));
                    low.setText("Low (" + size + " MBs)");
                }
                // With fewer than three versions the low option is hidden.
                if (file.getVersions().size() < 3) {
                    low.setVisibility(View.GONE);
                } else if (file.getVersions() != null && file.getVersions().size() < 2) {
                    low.setVisibility(View.GONE);
                    medium.setVisibility(View.GONE);
                }
            }
            // Play mode relabels the button, shows the automatic option and hides the download
            // warning.
            if (output == null) {
                download.setText("PLAY");
                auto.setVisibility(View.VISIBLE);
                warning.setVisibility(View.GONE);
            }
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Default to the first (highest quality) version
                    if (file != null && file.getVersions() != null && file.getVersions().size() > 0) {
                        data.setFile_url(file.getVersions().get(0).getDownloadUrl());
                    }
                    boolean selected = true;
                    // With no option checked the id is -1, which reaches the default branch and
                    // asks the user to choose.
                    switch (videoQualitySelected.getCheckedRadioButtonId()) {
                        case R.id.videoQualityLowRadioButton:
                            if (file.getVersions() != null && file.getVersions().size() > 2) {
                                data.setFile_url(file.getVersions().get(2).getDownloadUrl());
                            }
                            break;
                        case R.id.videoQualityMediumRadioButton:
                            if (file.getVersions() != null && file.getVersions().size() > 1) {
                                data.setFile_url(file.getVersions().get(1).getDownloadUrl());
                            }
                            break;
                        case R.id.videoQualityHighRadioButton:
                            // High quality is the first version
                            if (file.getVersions() != null && file.getVersions().size() > 0) {
                                data.setFile_url(file.getVersions().get(0).getDownloadUrl());
                            }
                            break;
                        // Automatic prefers the HLS URL, which makes startVideoActivity add the
                        // "hls" flag, and otherwise uses the plain download URL.
                        case R.id.videoQualityAutoRadioButton:
                            if (file.getHlsUrl() != null) {
                                data.setFile_url(file.getHlsUrl());
                            } else {
                                data.setFile_url(file.getDownloadUrl());
                            }
                            break;
                        default:
                            selected = false;
                    }
                    if (!selected) {
                        Utils.createToast(ctx, "Please choose a video quality");
                        return;
                    }
                    if (output != null) {
                        if (data.getFile_url() != null) {
                            /** Set the download progress to zero */
                            data.setDownloadProgress(0);
                            startDownloadTask(ctx, data, output);
                            dismiss();
                        } else {
                            Utils.createToast(ctx, "Please choose video quality to download");
                        }
                    } else {
                        // Play mode leaves the progress untouched; with no output file, the
                        // dialog's listeners do nothing.
                        if (data.getFile_url() != null) {
                            startVideoActivity(ctx, data);
                            dismiss();
                        } else {
                            Utils.createToast(ctx, "Please choose video quality to play");
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the server lookup off the main thread and then shows the quality dialog with its
     * result; the output file chooses download or play mode, and the spinner and button are used
     * only in play mode.
     */
    class DownloadUrlAsyncTask extends AsyncTask<String, String, String> {

        private Context ctx;
        private File outputFile;
        private ClassworkData classwork;
        private String type;
        private EdoFile file;
        private ImageButton imageButton;
        private ProgressBar progress;

        public DownloadUrlAsyncTask(Context ctx, File outputFile, ClassworkData classwork) {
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
            // Only the play path sets a spinner; the download path already switched the row to the
            // cancel icon.
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
                if (imageButton != null)
                    imageButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // The result is kept in the field for onPostExecute; the returned string is not used.
            file = getDownloadUrl(classwork.getId(), type);
            return "OK";
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                DownloadVideoDialog downloadVideoDialog = new DownloadVideoDialog(ctx, file, classwork, outputFile);
                downloadVideoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.out.println("Download dialog dismissed for " + classwork.getId() + " prog " + classwork.getDownloadProgress());
                        // Only in download mode, and only when no download was started, is the row
                        // reset with progress -1, turning the cancel icon back into the download
                        // icon.
                        if (outputFile != null && (classwork.getDownloadProgress() == null || classwork.getDownloadProgress() < 0)) {
                            updateProgress(classwork.getId(), -1, "Cancelled");
                        }
                    }
                });
                downloadVideoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        System.out.println("Download dialog dismissed for " + classwork.getId() + " prog " + classwork.getDownloadProgress());
                        if (outputFile != null && (classwork.getDownloadProgress() == null || classwork.getDownloadProgress() < 0)) {
                            updateProgress(classwork.getId(), -1, "Cancelled");
                        }
                    }
                });
                // The spinner and button are restored only after the dialog is shown. A failed lookup
                // leaves no video to choose from: the user is told, and the row is put back as a
                // dismissed dialog would leave it.
                if (file != null) {
                    downloadVideoDialog.show();
                } else {
                    Utils.createToast(ctx, "Could not get the video. Please check your internet connection..");
                    if (outputFile != null) {
                        updateProgress(classwork.getId(), -1, "Cancelled");
                    }
                }
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                    if (imageButton != null)
                        imageButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setDownloadType(String type) {
            this.type = type;
        }
    }

    /**
     * Downloads a non-video-host file over a plain URL connection, publishing percentages that
     * onProgressUpdate passes to updateProgress, and records the final path through
     * notifyCompleted. It has its own notification manager and builder, but posts under the same
     * classwork id as the adapter's, so both update one notification.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private Context ctx;
        private Integer id;
        private ClassworkData classwork;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        public DownloadFileFromURL(Context context, Integer id, ClassworkData classwork) {
            this.ctx = context;
            this.id = id;
            this.classwork = classwork;
        }

        /**
         * Sets up the download notification before the background work starts
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Pre execute ..");
            // Builds this task's own builder, separate from the adapter's, with the same
            // low-importance channel on Android O and later.
            mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(ctx);
            mBuilder.setContentTitle(classwork.getTitle())
                    .setContentText("Downloading ..")
                    .setSmallIcon(R.drawable.edofox_logo);
            // Android O requires a Notification Channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "edofoxDownloads";
                String channelId = "edofox";
                // Create the channel object with the unique ID CHANNEL_ID
                NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                // Register the channel with the system
                mNotifyManager.createNotificationChannel(channel);
                mBuilder.setChannelId(channelId);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            InputStream input;
            OutputStream output;
            // The first argument is the source URL and the second the target path.
            String path = urls[1];
            System.out.println("Do in background .." + urls[0] + " .. " + path);
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lenghtOfFile = connection.getContentLength();
                long total = 0;
                System.out.println("Start download ..");
                // input stream to read file - with 80k buffer
                input = new BufferedInputStream(url.openStream(), 8192 * 10);
                // output stream to write file
                output = new FileOutputStream(path);
                if (classworkType(classwork, "Video")) {
                    SecretKey secretKey = EncryptionUtils.generateKey();
                    EncryptionUtils.generateIv(ctx, classwork.getId());
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                } else {
                    String contentType = connection.getContentType();
                    String fileName = connection.getHeaderField("Content-Disposition");
                    // With no Content-Disposition header, a PDF content type still gets a name, so
                    // the path ends in "_doc.pdf".
                    if ((fileName == null || TextUtils.isEmpty(fileName)) && contentType != null && contentType.contains("pdf")) {
                        fileName = "doc.pdf";
                    }
                    if (fileName != null) {
                        // For a header of "attachment; filename=\"notes.pdf\"" (or just
                        // "filename=notes.pdf") this yields "notes.pdf". getName keeps only the last
                        // path component, and the path becomes "<millis>_<id>_notes.pdf".
                        fileName = fileName.replaceFirst("(?i)^.*filename=\"?([^\";]*)\"?.*$", "$1");
                        fileName = new File(fileName).getName();
                        path = path + "_" + fileName;
                        // The output is reopened at the extended path, so the data lands in the
                        // named file.
                        output = new FileOutputStream(path);
                    }
                    System.out.println("Headers =>" + contentType + " and " + fileName + " thus path " + path);
                }
                // Each read takes at most 100,000 bytes from the buffered stream.
                byte data[] = new byte[100000];
                int previousProgress = -1;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The multiply happens in long arithmetic, so large files do not overflow. For
                    // example, 2,500,000 of 10,000,000 bytes gives 25.
                    int progress = (int) ((total * 100) / lenghtOfFile);
                    output.write(data, 0, count);
                    // A percentage is published only when it changes, so the UI and notification
                    // see at most one update per percent.
                    if (previousProgress != progress) {
                        // Applied on the main thread (onProgressUpdate), where rows are bound.
                        publishProgress(String.valueOf(progress));
                        System.out.println("Progress ====== " + progress);
                        // This task's own builder posts under the same id as updateProgress, so
                        // the notification shows whichever wrote last.
                        mBuilder.setProgress(100, progress, false);
                        mNotifyManager.notify(id, mBuilder.build());
                        previousProgress = progress;
                    }
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                mBuilder.setContentText("Download completed");
                mNotifyManager.notify(id, mBuilder.build());
                System.out.println("Progress ====== DONE ");
                // Records the final path and refreshes the item, on the main thread, before the
                // finally block's refresh.
                String done = path;
                new Handler(Looper.getMainLooper()).post(() -> notifyCompleted(id, done, ctx));
                return path;
            } catch (Exception e) {
                e.printStackTrace();
                // The builder is checked because the failure may come before it is used.
                if (mBuilder != null) {
                    mBuilder.setContentText("Download failed");
                    mNotifyManager.notify(id, mBuilder.build());
                }
                // Posted to the main looper, because a toast needs a looper thread and this code
                // runs on the background thread.
                new Handler(Looper.getMainLooper()).post(() -> Utils.createToast(ctx, "Download failed. Please check your internet connection.."));
            } finally {
                // This runs whether or not the download succeeded, and only clears the progress:
                // a failed download's partial file is not saved as downloaded.
                if (id != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressMap.remove(id);
                        notifyCompleted(id, null, ctx);
                    });
                }
            }
            // onPostExecute receives the path of a finished download, or null after a failure.
            return null;
        }

        /**
         * Shows the progress published from doInBackground, on the main thread
         */
        protected void onProgressUpdate(String... progress) {
            System.out.println("Progress ==> " + progress[0]);
            updateProgress(id, Integer.parseInt(progress[0]), null);
        }

        /**
         * Records the download and reports it to the server
         */
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Done!!");
            // A failed download is not reported as downloaded.
            if (file_url == null) return;
            if (classwork.getStatus() == null)
                classwork.setStatus("Started");
            /** This will only be executed on download */
            classwork.setDownloaded(1);
            // Without button or spinner, the acknowledgement is sent silently, carrying downloaded
            // = 1 and the item's status, which defaults to "Started".
            markAsRead(ctx, classwork.getStatus(), classwork, null, null);
        }
    }

    /**
     * Blocks on the network, so it is called only from background work; it reads the whole
     * response one character at a time and converts the JSON to an EdoFile. Any failure returns
     * null, which DownloadUrlAsyncTask reports as a connection problem.
     */
    private EdoFile getDownloadUrl(Integer classworkVideoId, String type) {
        InputStream inputStream = null;
        try {
            String downloadUrl = "https://api.example:8443/app/service/getVideo/" + classworkVideoId;
            // Any non-null type adds the same player query parameter.
            if (type != null && type != "")
                downloadUrl = downloadUrl + "?type=player";
            System.out.println("Using download URL as " + downloadUrl);
            // Fetch the JSON describing the video file
            URL url = new URL(downloadUrl);
            inputStream = url.openStream();
            int ch;
            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(
                    inputStream, Charset.forName("UTF-8")));

            StringBuilder json = new StringBuilder();
            while ((ch = reader.read()) != -1) {
                json.append((char) ch);
            }
            System.out.println("Download URL found as ... " + json);
            // Convert the JSON response into an EdoFile
            return Utils.convertJson(EdoFile.class, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies a download percentage to the item with this id and to its notification. A negative
     * value means cancelled or failed and clears the progress. A null status reads "Downloading
     * ..", "Failed" reads "Waiting ..", and any other status is shown as given. For example, (45,
     * 30, null) gives item 45 a progress of 30 and shows "Downloading .." at 30%.
     */
    private void updateProgress(Integer id, int progress, String status) {
        try {
            // Written before the lookup, so a progress for an id not in the current list is still
            // kept for a later bind.
            progressMap.put(id, progress);
            if (mDataset == null) return;
            for (int i = 0; i < mDataset.size(); i++) {
                ClassworkData classwork = mDataset.get(i);
                // intValue forces a numeric compare instead of an Integer reference compare.
                if (classwork.getId() != null && classwork.getId() == id.intValue()) {
                    classwork.setDownloadProgress(progress);
                    if (classwork.getDownloadProgress() < 0) {
                        classwork.setDownloadProgress(null);
                        if (progressMap.get(id) != null) {
                            progressMap.remove(id);
                        }
                    }
                    // Downloads report from their background thread; only the main thread may redraw the row.
                    final int position = i;
                    // The position is fixed now; the redraw runs later on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> notifyItemChanged(position));
                    if (status != null) {
                        if (status.equalsIgnoreCase("Failed"))
                            status = "Waiting ..";
                    } else
                        status = "Downloading ..";
                    mBuilder.setContentTitle(classwork.getTitle())
                            .setContentText(status)
                            .setSmallIcon(R.drawable.edofox_logo);
                    // A negative progress leaves the bar as it was and only changes the text.
                    if(progress >= 0)
                        mBuilder.setProgress(100, progress, false);
                    mNotifyManager.notify(id, mBuilder.build());
                    System.out.println("Updated progress at position " + i);
                    // Reaching 100 also posts the completed text, before notifyCompleted records
                    // the file.
                    if (progress == 100) {
                        setProgressCompleted(id, classwork);
                    }
                    // Only the first item with the id is updated.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a download for the item with this id: its progress is cleared everywhere, and a
     * non-null path is recorded as the local file and in saved downloads. A null path only clears
     * progress; for example, DownloadFileFromURL posts the path first and then null from its
     * finally block, so the second call leaves the saved path alone.
     */
    private void notifyCompleted(Integer id, String filePath, Context ctx) {
        try {
            if (mDataset == null) return;
            for (int i = 0; i < mDataset.size(); i++) {
                ClassworkData classwork = mDataset.get(i);
                if (classwork.getId() != null && classwork.getId() == id.intValue()) {
                    classwork.setDownloadProgress(null);
                    if (progressMap != null && progressMap.get(classwork.getId()) != null) {
                        progressMap.remove(classwork.getId());
                    }
                    if (filePath != null) {
                        // Pointing file_url at the local path means later plays and deletes use
                        // the file on disk.
                        classwork.setFile_url(filePath);
                        saveDownloadedFileReference(filePath, ctx, classwork);
                        setProgressCompleted(id, classwork);
                    }
                    // The row is refreshed even when no path was given, so a cleared progress
                    // disappears from it; on the main thread, as the download calls from its own.
                    final int position = i;
                    new Handler(Looper.getMainLooper()).post(() -> notifyItemChanged(position));
                    System.out.println("Updated item at position " + i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the completed text and then clears the builder's progress, so the next notification
     * built from the shared builder starts without a bar.
     */
    private void setProgressCompleted(Integer id, ClassworkData classwork) {
        mBuilder.setContentTitle(classwork.getTitle())
                .setContentText("Download Completed")
                .setSmallIcon(R.drawable.edofox_logo);
        mNotifyManager.notify(id, mBuilder.build());
        mBuilder.setProgress(0, 0, false);
    }

    /**
     * bind reads the shared-preferences key to detect the file; the downloads list updated here is
     * the one removeFromDownloads edits on delete.
     */
    private void saveDownloadedFileReference(String path, Context ctx, ClassworkData classworkData) {
        Utils.saveToSharedPrefs(ctx, "download-" + classworkData.getId(), path, "String");
        Utils.updateDownloads(ctx, classworkData, path);
    }

    /**
     * Builds the adapter's notification manager and builder only once, since later calls return at
     * the first check; updateProgress and setProgressCompleted need both.
     */
    private void setupNotificationService(Context context) {
        if (mNotifyManager != null) return;
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "edofoxDownloads";
            String channelId = "edofox";
            // Create the channel object with the unique ID CHANNEL_ID
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            // Register the channel with the system
            mNotifyManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channelId);
        }
    }

    /**
     * Posts the item's status to the server with Volley, with the student's login id, the
     * classwork and student ids, and the downloaded flag. When button and spinner are given, the
     * spinner shows meanwhile, and a status code of 200 marks the item Completed with the read
     * icon; without them, the result is only logged.
     */
    private void markAsRead(Context ctx, String status, ClassworkData classwork, ImageButton markAsRead, ProgressBar markAsReadProgress) {
        try {
            if (markAsReadProgress != null) {
                markAsReadProgress.setVisibility(View.VISIBLE);
                markAsRead.setVisibility(View.GONE);
            }
            RequestQueue requestQueue = RequestQueueProvider.getInstance(ctx).getRequestQueue();
            JSONObject body = new JSONObject();
            body.put("requestType", status);
            JSONObject json = new JSONObject();
            json.put("id", studentInfo.getLoginId());
            body.put("student", json);
            json = new JSONObject();
            json.put("id", classwork.getId());
            json.put("studentId", studentInfo.getId());
            json.put("downloaded", classwork.getDownloaded());
            body.put("feedback", json);

            requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://api.example:8443/app/service/saveVideoActivity", body, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println("Reponse from read " + response);
                    // Silent calls from a finished download end here, so their response never
                    // changes the item.
                    if (markAsReadProgress == null) return;
                    JSONObject statusJson;
                    try {
                        statusJson = response.getJSONObject("status");
                        // Any code other than 200 shows the server's response text and leaves the
                        // item's status unchanged.
                        if (statusJson.getInt("statusCode") != 200) {
                            Toast.makeText(ctx, "Error: " + statusJson.getString("responseText"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ctx, "Marked as Read!", Toast.LENGTH_LONG).show();
                            markAsRead.setImageResource(R.drawable.ic_content_read_ack);
                            classwork.setStatus("Completed");
                            classwork.setRead_at(new Date());
                        }
                        markAsReadProgress.setVisibility(View.GONE);
                        markAsRead.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("Some error ..");
                    if (markAsReadProgress != null) {
                        markAsReadProgress.setVisibility(View.GONE);
                        markAsRead.setVisibility(View.VISIBLE);
                        Toast.makeText(ctx, "Error: Could not save read acknowledgement. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure to build the JSON body restores the button just as a network error does.
            if (markAsReadProgress != null) {
                markAsReadProgress.setVisibility(View.GONE);
                markAsRead.setVisibility(View.VISIBLE);
                Toast.makeText(ctx, "Error: Could not save read acknowledgement. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the feedback text of the item with this id and redraws that row; id 0 is ignored, and
     * only the first match is changed.
     */
    public void feedbackChanged(int id, String text) {
        if (id == 0) return;
        if (mDataset != null) {
            for (int i = 0; i < mDataset.size(); i++) {
                ClassworkData classwork = mDataset.get(i);
                if (classwork.getId().intValue() == id) {
                    classwork.setFeedback_text(text);
                    notifyItemChanged(i);
                    System.out.println("Updated item for feedback at " + i);
                    break;
                }
            }
        }
    }

    /**
     * Items whose id is not already present are appended in their order, so a later page follows
     * the earlier ones. New [A, B] gives [...old, A, B]. Nothing is added when the current list
     * is empty.
     */
    public void updateItems(List<ClassworkData> classworkDataList) {
        try {
            // Dedupes against the growing list, so a repeat inside the new data is added once. For
            // example, old [1, 2] and new [2, 3, 3] give [1, 2, 3].
            if (mDataset == null || mDataset.size() == 0) return;
            /** Loop through the new data and add entries to existing */
            for(ClassworkData cd: classworkDataList) {
                boolean isMatched = false;
                for (ClassworkData classwork : mDataset) {
                    // Each new item is checked against every current item, so the cost grows with
                    // the product of the two sizes.
                    if (cd.getId().intValue() == classwork.getId().intValue()) {
                        isMatched = true;
                        break;
                    }
                }
                // Unmatched items go to the end, after the pages already shown.
                if (!isMatched) {
                    mDataset.add(cd);
                }
            }
            // A full redraw, since any number of rows may have been appended.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
