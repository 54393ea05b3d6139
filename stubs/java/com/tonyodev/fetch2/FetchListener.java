// Stand-in for Fetch2's FetchListener (com.tonyodev.fetch2, not served by any registry): the download events Fetch
// reports, always on the main thread. The stand-in reports queued, progress, completed, error, cancelled and removed;
// it has no pause, resume or delete, so those three are never called.
package com.tonyodev.fetch2;

public interface FetchListener {

    void onQueued(Download download);

    void onPaused(Download download);

    void onDeleted(Download download);

    void onRemoved(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    void onError(Download download);

    void onProgress(Download download, long etaMilliseconds, long downloadedBytesPerSecond);

    void onCompleted(Download download);
}
