// Stand-in for Fetch2's Fetch (com.tonyodev.fetch2, not served by any registry): a small download manager. Each
// enqueued Request is fetched over HTTP(S) with HttpURLConnection into its file on a background thread, at most
// setDownloadConcurrentLimit at a time, in the order enqueued. Listeners and callbacks run on the main thread.
// Each instance (one per namespace) keeps its downloads in memory until they are removed.
package com.tonyodev.fetch2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Fetch {

    private static final String TAG = "Fetch";

    private final String namespace;
    private final boolean logging;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Item> downloads = new LinkedHashMap<>();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private int lastId;

    private Fetch(Builder builder) {
        namespace = builder.namespace;
        logging = builder.logging;
        executor = Executors.newFixedThreadPool(builder.concurrentLimit, runnable -> {
            Thread thread = new Thread(runnable, "Fetch-" + namespace);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The stand-in is never closed. */
    public boolean isClosed() {
        return false;
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    /** Queues the request; func gets the new download, or func2 an Error when its file is already queued. */
    public synchronized void enqueue(Request request, Func<Download> func, Func<Error> func2) {
        for (Item item : downloads.values()) {
            if (item.file.equals(request.file)) {
                mainHandler.post(() -> func2.call(Error.FILE_ALREADY_QUEUED));
                return;
            }
        }
        Item item = new Item(++lastId, request);
        downloads.put(item.id, item);
        start(item);
        mainHandler.post(() -> func.call(item));
    }

    public synchronized void getDownloads(Func<List<? extends Download>> func) {
        List<Download> list = new ArrayList<>(downloads.values());
        mainHandler.post(() -> func.call(list));
    }

    /** Stops the download and deletes its partial file; the record stays until removed. */
    public synchronized void cancel(int id) {
        Item item = downloads.get(id);
        if (item != null) {
            item.cancelled = true;
            notifyListeners(listener -> listener.onCancelled(item));
        }
    }

    /** Forgets the download (stopping it if running); a finished file stays on disk. */
    public synchronized void remove(int id) {
        Item item = downloads.remove(id);
        if (item != null) {
            item.cancelled = true;
            notifyListeners(listener -> listener.onRemoved(item));
        }
    }

    /** Queues a failed or cancelled download again, from the start; a queued or running one is left alone. */
    public synchronized void retry(int id) {
        Item item = downloads.get(id);
        if (item != null && !item.active) {
            start(item);
        }
    }

    private void start(Item item) {
        item.active = true;
        item.cancelled = false;
        item.progress = 0;
        notifyListeners(listener -> listener.onQueued(item));
        executor.execute(() -> download(item));
    }

    private void download(Item item) {
        if (item.cancelled) {
            item.active = false;
            return;
        }
        log("Downloading " + item.url + " to " + item.file);
        File file = new File(item.file);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + item.url);
                }
                long total = connection.getContentLengthLong();
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long started = System.currentTimeMillis();
                    int read;
                    while (!item.cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        int progress = total > 0 ? (int) (done * 100 / total) : -1;
                        // Reported at each whole percent (once when the size is unknown), so even a
                        // small file shows its progress; listeners get the download as it was then.
                        if (progress != item.progress) {
                            item.progress = progress;
                            Item now = new Item(item);
                            long bytesPerSecond = done * 1000 / Math.max(1, System.currentTimeMillis() - started);
                            long eta = total > 0 && bytesPerSecond > 0 ? (total - done) * 1000 / bytesPerSecond : -1;
                            notifyListeners(listener -> listener.onProgress(now, eta, bytesPerSecond));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            item.active = false;
            if (item.cancelled) {
                file.delete();
                return;
            }
            item.progress = 100;
            log("Completed " + item.file);
            notifyListeners(listener -> listener.onCompleted(item));
        } catch (IOException e) {
            item.active = false;
            log("Failed " + item.url + ": " + e);
            if (!item.cancelled) {
                notifyListeners(listener -> listener.onError(item));
            }
        }
    }

    private void notifyListeners(Consumer<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, namespace + ": " + message);
        }
    }

    public static class Builder {

        private final String namespace;
        private int concurrentLimit = 1;
        private boolean logging;

        public Builder(Context context, String namespace) {
            this.namespace = namespace;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        public Fetch build() {
            return new Fetch(this);
        }
    }

    private static class Item implements Download {

        final int id;
        final String url;
        final String file;
        final String tag;
        volatile int progress;
        volatile boolean cancelled;
        volatile boolean active;

        Item(int id, Request request) {
            this.id = id;
            url = request.url;
            file = request.file;
            tag = request.tag;
        }

        Item(Item item) {
            id = item.id;
            url = item.url;
            file = item.file;
            tag = item.tag;
            progress = item.progress;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public String getFile() {
            return file;
        }
    }
}
