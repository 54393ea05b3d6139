/*
 * Fetches one exam's questions from the exam service and, when the user asks, saves each
 * question's image as a PNG in a private app directory named after the exam. onCreate reads the
 * exam id from the intent and the stored profile, then getTest posts the request and, on a 200
 * status, keeps the exam and shows the download button. The click counts the questions that have
 * images and starts downloadImage, which walks the questions by currCount one image at a time.
 * Each Picasso callback ends in incrementDownloadCount, which moves currCount on and calls
 * downloadImage again until every image has been handled. checkAlreadyDownloaded is public and
 * static and needs only a context and an exam id.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DownloadExamActivity extends AppCompatActivity {

    /**
     * Read from the intent extra "examId", 0 when absent; it goes into the request and names the
     * directory checked by checkAlreadyDownloaded.
     */
    private int examId;
    private ProgressBar progress;
    private TextView status;
    private Button download;
    /**
     * Set only from a successful getTest response and null until then, which examInvalid treats as
     * not downloadable.
     */
    private Exam exam;
    private UserInfo profile;
    /**
     * Images finished so far, counting failed loads and failed writes as well as saved files;
     * compared with totalImages to decide when the walk ends.
     */
    private int downloadCount = 0;
    /**
     * Index into exam.getTest() of the question being handled; only downloadImage and the
     * UI-thread step of incrementDownloadCount move it on.
     */
    private int currCount = 0;
    /**
     * Number of questions with a non-empty image URL, counted on the download click.
     */
    private int totalImages = 0;
    /**
     * Picasso holds a Target only weakly, so every target created here is kept in this list to
     * stay reachable until Picasso calls it back; the callback takes it out again.
     */
    public static final List<Target> IMG_DOWNLOADS = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_exam);
        this.progress = this.findViewById(R.id.downloadExamProgress);
        this.status = this.findViewById(R.id.downloadExamStatusTextView);
        this.download = this.findViewById(R.id.btnDownloadExam);
        this.examId = this.getIntent().getIntExtra("examId", 0);

        profile = Utils.getSharedPrefsJson(this,UserInfo.class,"userProfile");

        getTest();


        download.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               if (!examInvalid()) {
                   progress.setVisibility(View.VISIBLE);
                   status.setVisibility(View.VISIBLE);
                   status.setText("Downloading questions ..");
                   download.setVisibility(View.GONE);

                   // The image total must be known before the walk starts, because
                   // incrementDownloadCount stops the walk once downloadCount reaches it.
                   for( Question question : exam.getTest()) {
                       if(!TextUtils.isEmpty(question.getQuestionImageUrl())) {
                           totalImages++;
                       }
                   }
                   downloadImage();  // Start from Q0
               } else {
                  Utils.createToast(DownloadExamActivity.this,"Exam not available for download");
               }
           }
        });
    }

    /**
     * Handles the question at currCount: a question without an image is skipped by recursing at
     * once, while one with an image starts an asynchronous Picasso load and returns, and the walk
     * resumes from incrementDownloadCount. Example: with questions [no image, image, no image],
     * the first call skips index 0 and loads index 1; after its callback downloadCount is 1, equal
     * to totalImages, so completion is shown without visiting index 2.
     */
    private void downloadImage() {

        // Reached when the remaining questions have no images, including an exam with none at all,
        // where totalImages is 0 and the walk runs straight to the end.
        if( currCount == exam.getTest().size() ) {
            this.status.setText("Download complete");
            this.progress.setVisibility(View.GONE);
            return;
        }

        Question question = exam.getTest().get(currCount);

        if( !TextUtils.isEmpty(question.getQuestionImageUrl())) {
            // The file name comes from the question id: question 42 of exam 7 becomes Q42.png in
            // directory test_7.
            Target target = picassoImageTarget(DownloadExamActivity.this, "test_"+exam.getId(), "Q" + question.getId() + ".png" );
            IMG_DOWNLOADS.add(target);
            Picasso.get().load(question.getQuestionImageUrl()).into(target);
        } else {
            currCount++;
            downloadImage();
        }


    }


    /**
     * getDir creates the private directory when it does not exist, so it is ready before any load
     * finishes. Picasso calls the target on the main thread, so the returned target writes the
     * bitmap on a separate thread to keep file I/O off it.
     */
    private Target picassoImageTarget(Context context, final String imageDir, final String imageName) {
        Log.d("picassoImageTarget", " picassoImageTarget");
        ContextWrapper cw = new ContextWrapper(context);
        final File directory = cw.getDir(imageDir, Context.MODE_PRIVATE); // path to /data/data/yourapp/app_imageDir
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                IMG_DOWNLOADS.remove(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final File myImageFile = new File(directory, imageName); // Create image file
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(myImageFile);
                            // PNG is lossless, so the quality argument 100 has no effect;
                            // FileOutputStream truncates an existing file of the same name, so a
                            // repeated download overwrites the earlier images.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            // The count is bumped on this worker thread, and
                            // incrementDownloadCount posts the next step to the UI thread.
                            incrementDownloadCount();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A file that could not be written is reported as a failed load
                            // is, so the walk goes on.
                            incrementDownloadCount();
                            runOnUiThread(() -> Utils.createToast(DownloadExamActivity.this, "Could not download one of the images"));
                        } finally {
                            try {
                                // fos stays null when the file could not be opened.
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("image", "image saved to >>>" + myImageFile.getAbsolutePath());

                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                IMG_DOWNLOADS.remove(this);
                e.printStackTrace();
                // A failed load still counts toward totalImages so the walk goes on to the next
                // image instead of stalling.
                incrementDownloadCount();
                Utils.createToast(DownloadExamActivity.this,"Could not download one of the images");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }


    /**
     * Called once per finished image from either callback. Example: with totalImages 3, the first
     * two calls show "Downloaded 1 questions out of 3" and then "2" and start the next image; the
     * third call shows completion and stops without moving currCount.
     */
    private void incrementDownloadCount() {
        downloadCount++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( downloadCount < totalImages) {
                    status.setText("Downloaded " + downloadCount + " questions out of " + totalImages);
                    currCount++;
                    DownloadExamActivity.this.downloadImage();
                } else {
                    status.setText("Download complete");
                    progress.setVisibility(View.GONE);
                }
                System.out.println( "Updated the UI");
            }
        });

    }

    /**
     * Shows only the progress bar while the request is in flight; the listeners decide what to
     * show afterwards. Volley runs both listeners on the main thread, so they update the views
     * directly.
     */
    private void getTest() {

        try {
            progress.setVisibility(View.VISIBLE);
            download.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            RequestQueue queue = RequestQueueProvider.getInstance(this).getRequestQueue();
            JSONObject req = ExamDetails.getExamRequest(examId, profile.getId(), this, null, profile.getUniversalToken());
            req.put("requestType","DOWNLOAD_EXAM");

            System.out.println("Calling get test https://test.examserver.example:8443/exams/service/getTest with " + req);
            final DownloadExamActivity activity = this;

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    System.out.println("Reponse from read " + response);
                    try {

                        progress.setVisibility(View.GONE);
                        EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                        // Only a 200 status code counts as success; any other code shows the
                        // server's response text instead.
                        if (serviceResponse != null && serviceResponse.getStatus() != null && serviceResponse.getStatus().getStatusCode().intValue() == 200) {
                            exam = serviceResponse.getTest();
                            if( examInvalid() ) {
                                status.setText("Exam not available for download .. Please try again later ..");
                            } else {
                                download.setVisibility(View.VISIBLE);
                                // The button stays visible either way; an earlier download only
                                // adds a question to the status text.
                                if(checkAlreadyDownloaded(examId,DownloadExamActivity.this)) {
                                    status.setText("Seems like you have already downloaded this exam. Still want to download again?");
                                    status.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            status.setText(serviceResponse.getStatus().getResponseText());
                            status.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "Some error in loading test", Toast.LENGTH_LONG).show();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    System.out.println("Some error ..");
                    error.printStackTrace();
                    progress.setVisibility(View.GONE);
                    Toast.makeText(activity, "Some error in loading test", Toast.LENGTH_LONG).show();
                }
            };

            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST,"https://test.examserver.example:8443/exams/service/getTest", req,responseListener, errorListener)
            {
                @Override
                public Map<String,String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("AuthToken", profile.getUniversalToken());
                    return headers;
                }
            };
            queue.add(objectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * True for a missing exam, a missing question list or an empty one; the click handler and the
     * response listener both check it.
     */
    private boolean examInvalid() {
       return exam == null || exam.getTest() == null || exam.getTest().size() == 0;
    }

    /**
     * Uses the same "test_" plus id directory naming as downloadImage. getDir creates the
     * directory when absent, so exists() then holds and the answer rests on whether the directory
     * holds at least one file.
     */
    public static boolean checkAlreadyDownloaded(Integer examId, Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("test_"+examId, Context.MODE_PRIVATE); // path to /data/data/yourapp/app_imageDir
        return directory.exists() && directory.listFiles() != null && directory.listFiles().length > 0;
    }

}
