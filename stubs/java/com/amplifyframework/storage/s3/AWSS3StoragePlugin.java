// Stand-in for Amplify's AWSS3StoragePlugin (com.amplifyframework:aws-storage-s3, not served by any registry): a
// Storage plugin for the served Amplify core 1.35.1 that keeps files on the backend stand-in instead of S3.
// uploadFile POSTs the file's bytes to https://upload.example:8443/storage/<key> on a background thread; getUrl answers
// that URL, where the backend serves the bytes back. Results and errors reach the app's consumers on the main thread.
// The other Storage calls fail at once with a StorageException.
package com.amplifyframework.storage.s3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.StorageException;
import com.amplifyframework.storage.StoragePlugin;
import com.amplifyframework.storage.operation.StorageDownloadFileOperation;
import com.amplifyframework.storage.operation.StorageGetUrlOperation;
import com.amplifyframework.storage.operation.StorageListOperation;
import com.amplifyframework.storage.operation.StorageRemoveOperation;
import com.amplifyframework.storage.operation.StorageUploadFileOperation;
import com.amplifyframework.storage.operation.StorageUploadInputStreamOperation;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.amplifyframework.storage.options.StorageGetUrlOptions;
import com.amplifyframework.storage.options.StorageListOptions;
import com.amplifyframework.storage.options.StorageRemoveOptions;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.amplifyframework.storage.options.StorageUploadInputStreamOptions;
import com.amplifyframework.storage.result.StorageDownloadFileResult;
import com.amplifyframework.storage.result.StorageGetUrlResult;
import com.amplifyframework.storage.result.StorageListResult;
import com.amplifyframework.storage.result.StorageRemoveResult;
import com.amplifyframework.storage.result.StorageTransferProgress;
import com.amplifyframework.storage.result.StorageUploadFileResult;
import com.amplifyframework.storage.result.StorageUploadInputStreamResult;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AWSS3StoragePlugin extends StoragePlugin<Void> {

    private static final String PLUGIN_KEY = "awsS3StoragePlugin";
    private static final String HOST = "upload.example";
    private static final int PORT = 8443;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AWSS3StoragePlugin");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    /** Nothing to set up: the backend address is fixed, so any plugin configuration is accepted. */
    @Override
    public void configure(JSONObject pluginConfiguration, Context context) {
    }

    @Override
    public Void getEscapeHatch() {
        // Gives null; the library's plugin is typed on its S3 client and hands that client out
        // here.
        return null;
    }

    @Override
    public String getVersion() {
        return "1.35.1-stand-in";
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local,
            Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        executor.execute(() -> {
            try {
                // The key becomes the path as given, with no access-level prefix such as public/,
                // unlike the library, which prefixes keys by access level.
                HttpURLConnection connection = (HttpURLConnection) urlFor(key).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(local.length());
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    Files.copy(local.toPath(), out);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code);
                }
                mainHandler.post(() -> onSuccess.accept(StorageUploadFileResult.fromKey(key)));
            } catch (IOException e) {
                StorageException error = new StorageException("Could not upload " + key, e,
                        "Check that the backend stand-in is running.");
                mainHandler.post(() -> onError.accept(error));
            }
        });
        // Returns null where the library returns an operation the caller can cancel, pause or
        // resume.
        return null;
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, StorageUploadFileOptions options,
            Consumer<StorageUploadFileResult> onSuccess, Consumer<StorageException> onError) {
        return uploadFile(key, local, onSuccess, onError);
    }

    @Override
    public StorageUploadFileOperation<?> uploadFile(String key, File local, StorageUploadFileOptions options,
            Consumer<StorageTransferProgress> onProgress, Consumer<StorageUploadFileResult> onSuccess,
            Consumer<StorageException> onError) {
        // onProgress is never called and the options are ignored, so access level, content type
        // and metadata have no effect.
        return uploadFile(key, local, onSuccess, onError);
    }

    @Override
    public StorageGetUrlOperation<?> getUrl(String key, Consumer<StorageGetUrlResult> onSuccess,
            Consumer<StorageException> onError) {
        try {
            // A plain, unsigned URL with no expiry, built without checking that the file exists;
            // the library presigns the object URL for a limited time.
            StorageGetUrlResult result = StorageGetUrlResult.fromUrl(urlFor(key));
            mainHandler.post(() -> onSuccess.accept(result));
        } catch (IOException e) {
            StorageException error = new StorageException("Bad key " + key, e, "Use a key that fits in a URL path.");
            mainHandler.post(() -> onError.accept(error));
        }
        return null;
    }

    @Override
    public StorageGetUrlOperation<?> getUrl(String key, StorageGetUrlOptions options,
            Consumer<StorageGetUrlResult> onSuccess, Consumer<StorageException> onError) {
        return getUrl(key, onSuccess, onError);
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local,
            Consumer<StorageDownloadFileResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, StorageDownloadFileOptions options,
            Consumer<StorageDownloadFileResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageDownloadFileOperation<?> downloadFile(String key, File local, StorageDownloadFileOptions options,
            Consumer<StorageTransferProgress> onProgress, Consumer<StorageDownloadFileResult> onSuccess,
            Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local,
            Consumer<StorageUploadInputStreamResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local,
            StorageUploadInputStreamOptions options, Consumer<StorageUploadInputStreamResult> onSuccess,
            Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageUploadInputStreamOperation<?> uploadInputStream(String key, InputStream local,
            StorageUploadInputStreamOptions options, Consumer<StorageTransferProgress> onProgress,
            Consumer<StorageUploadInputStreamResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageRemoveOperation<?> remove(String key, Consumer<StorageRemoveResult> onSuccess,
            Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageRemoveOperation<?> remove(String key, StorageRemoveOptions options,
            Consumer<StorageRemoveResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageListOperation<?> list(String path, Consumer<StorageListResult> onSuccess,
            Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    @Override
    public StorageListOperation<?> list(String path, StorageListOptions options,
            Consumer<StorageListResult> onSuccess, Consumer<StorageException> onError) {
        return unsupported(onError);
    }

    /** https://upload.example:8443/storage/<key>, with characters a URL path can't hold quoted. */
    private static URL urlFor(String key) throws IOException {
        try {
            return new URI("https", null, HOST, PORT, "/storage/" + key, null, null).toURL();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static <T> T unsupported(Consumer<StorageException> onError) {
        // onError runs at once, on the caller's thread, before the call returns null; the library
        // carries out these requests and reports later.
        onError.accept(new StorageException("Not supported by the stand-in",
                "Only uploadFile and getUrl reach the backend stand-in."));
        return null;
    }
}
