/*
 * Each method posts a lambda to a main-thread Handler. Download-thread callers therefore return at
 * once, and the listener always runs on the main thread in posting order. The class also carries
 * the manager and the CoreInfo that CoreDownloadCallback fills on success.
 */
package app.loader.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Relays a core download's events to the stage's listener on the main thread.
 */
public class CoreDownloadHandler {
    public final CoreManager manager;
    public final CoreManager.DownloadListener listener;
    public final CoreInfo coreInfo;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CoreDownloadHandler(CoreManager manager, CoreManager.DownloadListener listener, CoreInfo coreInfo) {
        this.manager = manager;
        this.listener = listener;
        this.coreInfo = coreInfo;
    }

    public void onDownloadStart() {
        mainHandler.post(listener::onDownloadStart);
    }

    public void onDownloadProgress(long writedSize, long totalSize) {
        // The values are captured when posted, so each queued progress event keeps its own
        // numbers.
        mainHandler.post(() -> listener.onDownloadProgress(writedSize, totalSize));
    }

    public void onSuccess(String etCorePath, long writedSize, long totalSize) {
        mainHandler.post(() -> listener.onSuccess(etCorePath, writedSize, totalSize));
    }

    public void onDownloadFailure(Throwable exception) {
        mainHandler.post(() -> listener.onDownloadFailure(exception));
    }
}
