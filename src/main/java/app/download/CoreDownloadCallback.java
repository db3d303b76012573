package app.download;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.InputMismatchException;

/**
 * Callback for the detail.json download. On success the response starts the core download for the
 * session.
 */
public class CoreDownloadCallback implements DownloadListener {
    public final CoreDownloadManager.DownloadSession handler;
    public final String pluginName;
    public final String url;
    public final String savePath;
    /** Set on the one retry that an md5 mismatch gets. */
    public boolean retried;

    public CoreDownloadCallback(CoreDownloadManager.DownloadSession handler,
                                String pluginName, String url, String savePath) {
        this.handler = handler;
        this.pluginName = pluginName;
        this.url = url;
        this.savePath = savePath;
    }

    @Override
    public void onStart(@NonNull String url) {
    }

    @Override
    public void onProgress(@NonNull String url, long current, long total) {
    }

    @Override
    public void onCode(@NonNull String s, int i) {
        Log.w("rt_core_download", "onDownloadRetry detail.json");
    }

    @Override
    public void onSuccess(@NonNull String url, String response) {
        // The response text is passed to startDownload unchanged.
        handler.startDownload(response);
    }

    @Override
    public void onFailure(@NonNull String s, Throwable error) {
        // An InputMismatchException restarts the same download once, with a new callback. Any
        // other error, or a second mismatch, fails the session under its url.
        if (error instanceof InputMismatchException && !retried) {
            CoreDownloadCallback retry = new CoreDownloadCallback(handler, pluginName, url, savePath);
            retry.retried = true;
            handler.owner.downloader.download("rt_core_download", pluginName, url, savePath, retry);
        } else {
            CoreDownloadManager.postFailure(handler.owner, handler.url, error);
        }
    }
}
