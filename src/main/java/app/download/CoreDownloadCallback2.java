/*
 * Per-file listener for one archive in a DownloadSession. It adds byte counts across the session's
 * parallel files into progress updates and posts the session's success once the last file
 * finishes. An InputMismatchException gets one retry before the whole session is failed.
 */
package app.download;

import androidx.annotation.NonNull;

import java.util.InputMismatchException;

public class CoreDownloadCallback2 implements DownloadListener {

    public final CoreDownloadManager.DownloadSession session;

    public final String url;

    public final String localPath;

    public final String hash;

    /** Set on the one retry that an md5 mismatch gets; a second mismatch fails the session. */
    public boolean retried;

    public CoreDownloadCallback2(CoreDownloadManager.DownloadSession session, String url, String localPath, String hash) {
        this.session = session;
        this.url = url;
        this.localPath = localPath;
        this.hash = hash;
    }

    @Override
    public void onStart(@NonNull String tag) {
    }

    @Override
    public void onProgress(@NonNull String tag, long downloadSize, long totalSize) {
        // Total progress is completedSize plus the latest count of every file in flight:
        // completedSize 100 with 20 and 30 in flight reports 150 of totalSize.
        session.downloadedSizes.put(localPath, downloadSize);
        CoreDownloadManager mgr = session.owner;
        String uid = session.url;
        long curSize = session.completedSize;
        long sum = 0;
        for (Long s : session.downloadedSizes.values()) {
            sum += s;
        }
        curSize += sum;
        long total = session.totalSize;
        mgr.mainHandler.post(new DownloadProgressTask(mgr, uid, curSize, total));
    }

    @Override
    public void onCode(@NonNull String tag, int statusCode) {
    }

    @Override
    public void onSuccess(@NonNull String tag, String filePath) {
        // filePath must be the localPath key that startDownload registered, or unboxing the
        // missing value throws. Success is posted only when no file remains in flight.
        session.completedSize += session.downloadedSizes.get(filePath);
        session.downloadedSizes.remove(filePath);
        if (session.downloadedSizes.isEmpty()) {
            session.completedSize = 0;
            CoreDownloadManager mgr = session.owner;
            String uid = session.url;
            String localPath = session.detailPath;
            mgr.mainHandler.post(new CoreDownloadSuccessNotifier(mgr, uid, localPath));
        }
    }

    @Override
    public void onFailure(@NonNull String tag, Throwable ex) {
        if (ex instanceof InputMismatchException && !retried) {
            // The retry reuses the session and the same path, so its progress entry keeps counting
            // in the same map.
            CoreDownloadCallback2 retry = new CoreDownloadCallback2(session, url, localPath, hash);
            retry.retried = true;
            session.owner.downloader.download("rt_core_download", url, hash, localPath, retry);
        } else {
            CoreDownloadManager.postFailure(session.owner, session.url, ex);
        }
    }
}
