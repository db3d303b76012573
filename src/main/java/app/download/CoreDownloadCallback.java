package app.download;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.InputMismatchException;

/**
 * Callback for the detail.json download. On success the response starts the core download for the
 * session.
 */
public class CoreDownloadCallback implements DownloadListener {
    public final CoreDownloadManager.DownloadSession session;
    public final String url;
    public final String hash;
    public final String savePath;
    /** Set on the one retry that an md5 mismatch gets. */
    public boolean retried;

    public CoreDownloadCallback(CoreDownloadManager.DownloadSession session,
                                String url, String hash, String savePath) {
        this.session = session;
        this.url = url;
        this.hash = hash;
        this.savePath = savePath;
    }

    @Override
    public void onStart(@NonNull String tag) {
    }

    @Override
    public void onProgress(@NonNull String tag, long current, long total) {
    }

    @Override
    public void onCode(@NonNull String tag, int code) {
        Log.w("rt_core_download", "onDownloadRetry detail.json");
    }

    @Override
    public void onSuccess(@NonNull String tag, String path) {
        // The path of the downloaded detail.json is passed to startDownload unchanged.
        session.startDownload(path);
    }

    @Override
    public void onFailure(@NonNull String tag, Throwable error) {
        // An InputMismatchException restarts the same download once, with a new callback. Any
        // other error, or a second mismatch, fails the session under its url.
        if (error instanceof InputMismatchException && !retried) {
            CoreDownloadCallback retry = new CoreDownloadCallback(session, url, hash, savePath);
            retry.retried = true;
            session.owner.downloader.download("rt_core_download", url, hash, savePath, retry);
        } else {
            CoreDownloadManager.postFailure(session.owner, session.url, error);
        }
    }
}
