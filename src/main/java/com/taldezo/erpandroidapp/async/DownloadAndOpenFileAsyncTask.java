/*
 * Downloads the resource at a URL to a local file on a background thread, then opens the saved
 * file on the UI thread. doInBackground takes the URL first and the destination path second, and
 * returns that path on success or null after any exception. onPostExecute uses that value: null
 * shows a toast, and a path is turned into a FileProvider content URI and passed to
 * Utils.openFile.
 */
package com.taldezo.erpandroidapp.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.taldezo.erpandroidapp.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAndOpenFileAsyncTask extends AsyncTask<String, String, String> {

    /**
     * Used only in onPostExecute, for the toast, the package name and opening the file.
     */
    private Context ctx;

    public DownloadAndOpenFileAsyncTask(Context ctx){
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        // f_url[0] is the source URL and f_url[1] the destination path; with fewer than two
        // arguments this throws before the try is entered.
        String path = f_url[1];
        System.out.println("Do in background .." + f_url[0] + " .. " + path);
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();

            // input stream to read file - with 80k buffer
            System.out.println("Start download ..");
            // A second stream is opened from the URL; the connection above is used only for its
            // content length.
            InputStream input = new BufferedInputStream(url.openStream(), 81920);
            OutputStream output = new FileOutputStream(path);
            // Each read fills at most 100000 bytes, and only the first count bytes are written.
            byte data[] = new byte[100000];
            long total = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = input.read(data)) != -1) {
                total += count;
                // progress percentage, computed but not published
                long progress = (total * 100) / lenghtOfFile;

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            Log.d("TAG", "doInBackground: exception is  " + e);
            // A failed download gives no file to open.
            return null;
        }
        // Reached only after the whole stream was copied and both streams were closed.
        return path;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        System.out.println("Progress ==> "+progress[0]);
    }

    /**
     * After completing background task
     * **/
    @Override
    protected void onPostExecute(String path) {
       System.out.println("Done!!");
        // null comes from the catch in doInBackground.
        if (path == null) {
            Utils.createToast(ctx, "Could not download the file. Please check your internet connection..");
            return;
        }
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for the app, or getUriForFile throws.
        final Uri fileUri=FileProvider.getUriForFile(ctx,ctx.getPackageName()+".provider", new File(path));
        Utils.openFile(path,fileUri,ctx);
        Log.d("TAG", "onPostExecute: file uri is  " + fileUri);
    }
}
