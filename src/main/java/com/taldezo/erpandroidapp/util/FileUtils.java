package com.taldezo.erpandroidapp.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.taldezo.erpandroidapp.async.DownloadAndOpenFileAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * File helpers: picked files, downloads to open, photos and the Amplify setup for uploads.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int JPEG_QUALITY = 70;
    private static boolean amplifyConfigured;

    /**
     * The file path behind a picked file or content Uri. A content Uri with no readable path is
     * copied into the cache directory and that copy's path is returned; null when it can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        if (path != null && new File(path).canRead()) {
            return path;
        }
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + (name != null ? new File(name).getName() : "file"));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + uri, e);
            return null;
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // A provider without this column answers with an exception.
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Downloads the URL in the background into the app's files directory and then opens it.
     * The file is named from namePrefix and the URL's extension: "/feedback." with a .pdf URL
     * gives feedback.pdf, "/post" with a .jpg URL gives post.jpg. The progress bar, if given, is
     * shown meanwhile.
     */
    public static void downloadFileToOpen(String url, Context context, String namePrefix, final ProgressBar progressBar) {
        String name = namePrefix.startsWith("/") ? namePrefix.substring(1) : namePrefix;
        String extension = extension(url);
        if (extension != null) {
            name = name.endsWith(".") ? name + extension : name + "." + extension;
        } else if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        String path = new File(context.getFilesDir(), name).getAbsolutePath();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new DownloadAndOpenFileAsyncTask(context) {
            @Override
            protected void onPostExecute(String path) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onPostExecute(path);
            }
        }.execute(url, path);
    }

    private static String extension(String url) {
        String path = url;
        try {
            path = new URI(url).getPath();
        } catch (URISyntaxException e) {
            // Not a well-formed URI: the text itself is looked at.
        }
        if (path == null) {
            return null;
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : null;
    }

    /**
     * Sets up Amplify with the Cognito auth and S3 storage plugins once; later calls do nothing.
     */
    public static synchronized void initAmplify(Context context) {
        if (amplifyConfigured) {
            return;
        }
        try {
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(context);
            amplifyConfigured = true;
        } catch (AmplifyException e) {
            Log.e(TAG, "Could not initialize Amplify", e);
        }
    }

    /**
     * Rewrites the photo in place as a smaller JPEG, turned upright: by the given degrees when
     * above 0, otherwise as its EXIF orientation says.
     */
    public static void compressAndCorrectOrientation(File file, int rotation) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Not an image: " + file);
        }
        Bitmap upright = rotation > 0 ? rotateImage(bitmap, rotation) : checkImageOrientation(file, bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            out.writeTo(fileOut);
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
        }
    }

    /**
     * The URL without its scheme, host and query, as the server keeps file references:
     * "https://host/storage/a/b.jpg?x=1" gives "storage/a/b.jpg".
     */
    public static String trimUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            String path = new URI(url).getPath();
            return path.startsWith("/") ? path.substring(1) : path;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    public static String readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap turned as the file's EXIF orientation says.
     */
    public static Bitmap checkImageOrientation(File file, Bitmap bitmap) throws IOException {
        int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * The file's size in bytes; 0 when there is no such file.
     */
    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }
}
