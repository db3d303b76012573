/*
 * Each event is posted as a lambda to a Handler on the main Looper. Callers on the download thread
 * therefore return at once, and the listener runs on the main thread in posting order. The class
 * also carries the manager and the package info for whoever holds it.
 */
package app.loader.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Relays a package download's events to the stage's listener on the main thread.
 */
public class PackageDownloadHandler {
    public final GamePackageManager manager;
    public final GamePackageManager.DownloadListener listener;
    public final GamePackageInfo packageInfo;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PackageDownloadHandler(GamePackageManager manager, GamePackageManager.DownloadListener listener, GamePackageInfo packageInfo) {
        this.manager = manager;
        this.listener = listener;
        this.packageInfo = packageInfo;
    }

    public void onDownloadStart() {
        mainHandler.post(listener::onDownloadStart);
    }

    public void onDownloadProgress(long current, long total) {
        // The values are captured when posted, so each queued progress event keeps its own
        // numbers.
        mainHandler.post(() -> listener.onDownloadProgress(current, total));
    }

    public void onDownloadSuccess(String etGamePath) {
        mainHandler.post(() -> listener.onDownloadSuccess(etGamePath));
    }

    public void onDownloadFailure(Throwable exception) {
        mainHandler.post(() -> listener.onDownloadFailure(exception));
    }
}
