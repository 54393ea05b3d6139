/*
 * Lists the answer files a student has uploaded for one exam question and lets them add more with
 * the camera. The list comes from a POST to getUploadedAnswers, built with
 * ExamDetails.getExamRequest plus the question id. Each new file goes to Amplify S3 storage, a URL
 * for its key is fetched, and that URL is posted to saveSubjectiveAnswer, after which the list is
 * reloaded. The latest count goes into the result intent and into the exam cached in shared
 * preferences. Fields such as fileReference and timeToUpload carry state between these callbacks,
 * and onCreate must set examId, questionId and profile before any request runs.
 */
package com.taldezo.erpandroidapp;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageException;
import com.amplifyframework.storage.result.StorageGetUrlResult;
import com.amplifyframework.storage.result.StorageUploadFileResult;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.ApiStatus;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.ui.adapter.SubjectiveAnswersAdapter;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadedAnswersActivity extends AppCompatActivity {

	/**
	 * Request code passed to Utils.storagePermissions in onResume.
	 */
	private static final int REQUEST_STORAGE_PERMISSION = 1;
	/**
	 * Case label in onActivityResult for files picked from another app.
	 */
	private static final int PICKFILE_RESULT_CODE = 1;
	private TextView uploadAnswersStatus;
    private FloatingActionButton upload;
    private RecyclerView recyclerView;
    /**
     * Count from the last load that returned at least one file; null until then.
     */
    private Integer filesUploaded;
	private UserInfo profile;
	private int examId;
	private int questionId;
	/**
	 * Local paths for a multi-file pick, filled from ClipData; uploadFile reads it only when
	 * filePath is null.
	 */
	private List<String> imagesEncodedList;
    private String filePath;
    /**
     * Name of the camera output file under getFilesDir(), set on each button press so
     * onActivityResult can open the same file.
     */
    private String fileReference;
    private SubjectiveAnswersAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Start time of the latest upload, read in uploadSuccess for the logged duration; a second
     * upload overwrites it.
     */
    private long timeToUpload;
    /**
     * Result intent returned to the caller, carrying questionId and, after a load, filesUploaded.
     */
    private Intent intent;
    /**
     * Any non-null value hides the upload button and is passed on to the adapter.
     */
    private String displayType;
    private static final int CAMERA_PERMISSION = 2;
	private static final int CAMERA_RESULT_CODE = 2;
    private TextView uploadingText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploaded_answers);
		uploadAnswersStatus = findViewById(R.id.uploadedAnswersCountTextView);
		upload = findViewById(R.id.btnUploadNewAnswer);
		progressBar = findViewById(R.id.answersProgress);
        uploadingText = findViewById(R.id.uploadingTextView);
		recyclerView = findViewById(R.id.uploadedAnswersRecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Profile id and universal token from here go into every request, so it must be stored
		// before this screen opens.
		profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
		// Missing extras default to 0, and uploadFile refuses to upload when examId is 0.
		examId = getIntent().getIntExtra("examId", 0);
		questionId = getIntent().getIntExtra("questionId", 0);
		displayType = getIntent().getStringExtra("displayType");
		if (displayType != null)
			upload.setVisibility(View.GONE);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] mimeTypes = {"image/*"};
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// For example, questionId 12 at millis 1000 gives "12_1000.jpg"; the timestamp
				// keeps captures distinct.
				fileReference = questionId+"_"+System.currentTimeMillis()+".jpg";
				File tempFile = new File(getFilesDir(), fileReference);
				// The camera app cannot write into app-private storage directly, so it gets a
				// FileProvider content URI whose authority is the package name plus ".provider".
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UploadedAnswersActivity.this,
						getApplicationContext().getPackageName() + ".provider",
						tempFile));
				cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(cameraIntent, CAMERA_RESULT_CODE);

			}
		});
		// Created before loadAnswers so the load callback can add filesUploaded to it.
		intent = new Intent();
		intent.putExtra("questionId", questionId);
		cameraPermissions();
		// onResume runs after onCreate and calls loadAnswers again, so the first display issues
		// two loads.
		loadAnswers();
		// Plugins must be added before Amplify.configure; a failure here is only logged, and later
		// uploads depend on this setup.
		try {
			Amplify.addPlugin(new AWSCognitoAuthPlugin());
			Amplify.addPlugin(new AWSS3StoragePlugin());
			Amplify.configure(getApplicationContext());

			System.out.println("Amplify plugin loaded successfully!!!");
		} catch (AmplifyException e) {
			e.printStackTrace();
			System.out.println("Error in loading Amplify plugin ");
		}
		toggleUploading(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case PICKFILE_RESULT_CODE://pick file from the gallery or other app
				if(resultCode==RESULT_OK){
					System.out.println(data.getData());
					String[] filePathColumn={MediaStore.Images.Media.DATA};
					imagesEncodedList = new ArrayList<String>();
					// A multiple selection arrives as ClipData; each URI is resolved to a local
					// path by FileUtils.getPath.
					if(data.getClipData() != null && data.getClipData().getItemCount() > 0) {
						ClipData mClipData = data.getClipData();
						ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
						for (int i = 0; i < mClipData.getItemCount(); i++) {

							ClipData.Item item = mClipData.getItemAt(i);
							Uri uri = item.getUri();
							mArrayUri.add(uri);
							String encodedImage = FileUtils.getPath(this, uri);
							System.out.println("Adding image " + encodedImage);
							imagesEncodedList.add(encodedImage);
						}
						Log.v("LOG_TAG", "Selected Images" + mArrayUri.size());
						uploadFile();
					} else {
							// A single selection arrives through getData instead of ClipData.
							filePath = FileUtils.getPath(this, data.getData());
							System.out.println("Adding single image " + filePath);
							uploadFile();
					}
				}
			break;
			// Success is judged by whether the file named by fileReference exists on disk.
			case CAMERA_RESULT_CODE:
				System.out.println("Image capture done "+fileReference);
				File capturedImage = new File(getFilesDir(), fileReference);
				System.out.println("Uploaded File is "+capturedImage);
				if (capturedImage.exists()) {
                    toggleUploading(true);
					try {
						// Compresses and rotates the image in place before upload; on any failure
						// the file is deleted and the upload indicators are hidden.
						FileUtils.compressAndCorrectOrientation(capturedImage, 0);
						// Each capture is uploaded alone, so fileCount is 1.
						uploadFileToServer(1, capturedImage);
					} catch (Exception e) {
						e.printStackTrace();
						Utils.createToast(this, "File compression failed .. Please try again");
						FileUtils.deleteFile(capturedImage);
						toggleUploading(false);
					}
				} else {
					Utils.createToast(this, "Could not find the captured image.. Please try again");
					toggleUploading(false);
				}
				break;
		}
	}

	/**
	 * true shows both the progress bar and the uploading text; false hides both.
	 */
	private void toggleUploading(boolean b) {
	    if (b) {
	        progressBar.setVisibility(View.VISIBLE);
	        uploadingText.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            uploadingText.setVisibility(View.GONE);
        }
    }

	/**
	 * Prefers the single filePath over imagesEncodedList and uploads each file separately with
	 * fileCount 1; paths that resolved to null are dropped by addFileToList.
	 */
	private void uploadFile() {
		if (examId == 0)  {
			Utils.createToast(this, "Invalid exam. Please go back and try again..");
			return;
		}
		try {
			RequestParams params = new RequestParams();
			int count = 0;
			progressBar.setVisibility(View.VISIBLE);
			List<File> files = new ArrayList<File>();
			if (filePath != null) {
				addFileToList(files, filePath);
			} else if (imagesEncodedList != null && imagesEncodedList.size() > 0) {
				for (String path : imagesEncodedList)
					addFileToList(files, path);
			} else {
				Utils.createToast(this, "Please select at least one file!");
				return;
			}
			count = files.size();
			File[] toUpload = new File[count];
			files.toArray(toUpload);

			if (count > 0) {
				for (int i = 0; i<count; i++) {
					uploadFileToServer(1, toUpload[i]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to upload answers to server .. " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Example: examId 5, profile id 7, question 12, millis 1000 and fileCount 1 give
	 * "5_7_12_1000_1"; the file name "12_1000.jpg" is appended with no separator, giving
	 * "answerFilesEdofox/5_7_12_1000_112_1000.jpg".
	 */
	private void uploadFileToServer(int fileCount, File file) {
		String answerFileKey = examId+"_"+profile.getId()+"_"+questionId+"_"+System.currentTimeMillis()+"_"+fileCount;
		System.out.println("Uploading file of  "+file.length()+" bytes");

		timeToUpload = System.currentTimeMillis();
		// Asynchronous; the outcome arrives in uploadSuccess or uploadFailed, not in this method.
		Amplify.Storage.uploadFile(
				"answerFilesEdofox/"+answerFileKey + file.getName(),
				file,
				result -> uploadSuccess(result),
				error -> uploadFailed(error));
	}

	/**
	 * Returns the int from Log.e, which the error lambda discards.
	 */
	private int uploadFailed(StorageException storageException) {
		// Amplify reports on its own thread; the views change on the main thread.
		runOnUiThread(() -> {
			toggleUploading(false);
			Utils.createToast(this, "Could not upload file.. Please check your network connectivity");
		});
		if (fileReference != null) {
			FileUtils.deleteFile(new File(fileReference));
		}
		return Log.e("MyAmplifyApp", "Upload failed", storageException);
	}

	/**
	 * Logs the elapsed time since timeToUpload, then asks for a URL for the stored key; the answer
	 * is saved only in urlSuccess.
	 */
	private int uploadSuccess(StorageUploadFileResult result) {
		Log.i("MyAmplifyApp", "Successfully uploaded: " + result.getKey() + " in " + (System.currentTimeMillis()-timeToUpload) +" ms");
		Amplify.Storage.getUrl(
				result.getKey(),
				resultUrl -> urlSuccess(resultUrl),
				error -> urlFailure(error));
		if (fileReference != null) {
			FileUtils.deleteFile(new File(fileReference));
		}
		return 0;
	}

	/**
	 * Runs on the Amplify callback thread, so the toast and view updates are posted to the UI
	 * thread.
	 */
	private void urlFailure(StorageException error) {
		Log.e("MyAmplifyApp", "URL failed: " + error);
		runOnUiThread(() -> {
			Utils.createToast(this, "Could not upload file.. Please try again");
			toggleUploading(false);
		});
	}

	/**
	 * Builds the same base request as loadAnswers, adds the question id and the trimmed file URL,
	 * and posts it to saveSubjectiveAnswer; a 200 status reloads the list.
	 */
	private void urlSuccess(StorageGetUrlResult result) {
		Log.i("MyAmplifyApp", "Got URL: " + result.getUrl());
		try {
			JSONObject request = ExamDetails.getExamRequest(examId, profile.getId(), this, null, profile.getUniversalToken());
			JSONObject question = new JSONObject();
			question.put("id", questionId);
			request.put("question", question);
			JSONObject test = request.getJSONObject("test");
			//removing domain prefix from url
            // The server receives the URL without its domain prefix, as produced by
            // FileUtils.trimUrl.
            request.put("filePath", FileUtils.trimUrl(result.getUrl().toString()));
			System.out.println("Calling save subjective answer");
			JsonObjectRequest jsonRequest = new JsonObjectRequest(
					Request.Method.POST,
					"https://test.exam-portal.example:8443/portal/service/saveSubjectiveAnswer",
					request, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					try {
                        // The indicators are hidden before parsing so they clear whatever the
                        // outcome.
                        toggleUploading(false);
						EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
						// Three outcomes: status 200 shows success and reloads; any other status
						// shows the server's text; a missing response or status shows the generic
						// error.
						if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode() == 200) {
							Utils.createToast(UploadedAnswersActivity.this, "Uploaded the answer successfully!");
							loadAnswers();
						}
						else if (edoServiceResponse != null && edoServiceResponse.getStatus() != null) {
							Toast.makeText(UploadedAnswersActivity.this, edoServiceResponse.getStatus().getResponseText(), Toast.LENGTH_LONG).show();
						} else {
							showExamError();
						}

					} catch (Exception e) {
						showExamError();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					showExamError();
				}
			});
			// Volley delivers the listeners on the main thread, so they update views directly.
			RequestQueueProvider.getInstance(this).getRequestQueue().add(jsonRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showExamError() {
		Toast.makeText(this, "Could not save Answer information.. Please try again", Toast.LENGTH_LONG).show();
	}

	private void handleResponse(String response) {
		ApiStatus status = ServiceUtil.fromJson(response, ApiStatus.class);
		if (status != null && status.getStatusCode() == 200) {
			Toast.makeText(this, "Answers submitted successfully", Toast.LENGTH_LONG).show();
			loadAnswers();
		} else {
			Toast.makeText(this, "Failed to submit answers", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null path adds nothing, so a URI that FileUtils.getPath could not resolve gives no entry.
	 */
	private void addFileToList(List<File> files, String filePath) {
		if (filePath == null)
			return;
		File file = new File(filePath);
		files.add(file);
	}

	/**
	 * Requests storage permission through Utils and reloads the list each time the screen returns,
	 * for example after the camera app closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Utils.storagePermissions(this, REQUEST_STORAGE_PERMISSION);
		loadAnswers();
	}

	/**
	 * Shows the progress bar, posts the exam request with the question id, and fills or refreshes
	 * the list from the answer files in the response.
	 */
	private void loadAnswers() {
		try {
			progressBar.setVisibility(View.VISIBLE);
			JSONObject request = ExamDetails.getExamRequest(examId, profile.getId(), this, null, profile.getUniversalToken());
			JSONObject question = new JSONObject();
			question.put("id", questionId);
			request.put("question", question);
			System.out.println("Calling https://test.exam-portal.example:8443/portal/service/getUploadedAnswers");

			JsonObjectRequest jsonRequest = new JsonObjectRequest(
					Request.Method.POST,
					"https://test.exam-portal.example:8443/portal/service/getUploadedAnswers",
					request, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					System.out.println("Reponse from read "+response);

					try {
						progressBar.setVisibility(View.GONE);
						EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
						if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode() == 200) {
							// Only a non-empty list updates the adapter, count text and result; an
							// empty list leaves all three unchanged.
							if (edoServiceResponse.getTest() != null && edoServiceResponse.getTest().getAnswerFiles() != null && edoServiceResponse.getTest().getAnswerFiles().size() > 0) {
								// The adapter is created once; later loads replace its items
								// through updateItems.
								if (adapter == null) {
									adapter = new SubjectiveAnswersAdapter(edoServiceResponse.getTest().getAnswerFiles());
									adapter.setDisplayType(displayType);
									recyclerView.setAdapter(adapter);
								} else {
									adapter.updateItems(edoServiceResponse.getTest().getAnswerFiles());
								}
								filesUploaded = edoServiceResponse.getTest().getAnswerFiles().size();
								uploadAnswersStatus.setText("You have uploaded "+String.valueOf(filesUploaded)+" answers so far");
								intent.putExtra("filesUploaded", filesUploaded);
								// Set on each successful load so the caller receives the latest
								// count when this screen finishes.
								setResult(RESULT_OK, intent);
								// Must follow the assignment of filesUploaded, which
								// updateFileCount reads.
								updateFileCount();
							}
						} else {
							Toast.makeText(UploadedAnswersActivity.this, "Error in loading answers ..", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(UploadedAnswersActivity.this, "Some error in loading answers", Toast.LENGTH_LONG).show();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					System.out.println("Some error ..");
					error.printStackTrace();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(UploadedAnswersActivity.this, "Some error in loading answers", Toast.LENGTH_LONG).show();
				}
			}) {

			};
			RequestQueueProvider.getInstance(this).getRequestQueue().add(jsonRequest);
		} catch (Exception e) {
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Runtime permission requests exist only from API 23 (M); below that the camera permission is
	 * granted at install.
	 */
	public void cameraPermissions() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.CAMERA},
						CAMERA_PERMISSION);
			}
		} else
			Log.e("Storage", "CAMERA PERMISSION GRANTED");

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the cached exam stored under "Exam-"+examId (for example "Exam-5"), updates this
	 * question's count, and saves the exam only when something changed.
	 */
	public void updateFileCount() {
		Exam exam = Utils.getSharedPrefsJson(this, Exam.class, "Exam-"+examId);
		if (exam != null && exam.getTest() != null && exam.getTest().size() > 0) {
			boolean updated = updateFilesUploaded(exam, questionId, filesUploaded);
			if (updated) {
				Utils.saveExam(examId, this, exam);
			}
		}
	}

	/**
	 * Scans the questions for a qn_id equal to qnId, which is unboxed and so must not be null. It
	 * sets the count on the first match that passes the != check and stops there. It returns
	 * whether any question was changed.
	 */
	public static boolean updateFilesUploaded(Exam exam, Integer qnId, Integer filesUploaded) {
		boolean updated = false;
		for (Question question : exam.getTest()) {
			if (question.getQn_id() != null &&  question.getQn_id().intValue() == qnId.intValue()) {
				if (question.getFilesUploaded() != filesUploaded) {
					question.setFilesUploaded(filesUploaded);
					System.out.println("Updated files count for "+qnId+" as "+filesUploaded);
					updated = true;
					break;
				}
			}
		}
		return updated;
	}

}
