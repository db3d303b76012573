/*
 * Adapts the keyed download callbacks into posts on the manager's main-looper handler, one task
 * object per event. The key passed through is the downloadTasks key that PluginManager gave to
 * CacheStorage.download. Listeners therefore always run on the main thread, whichever thread
 * reports the event.
 */
package app.download;

import androidx.annotation.NonNull;

public class PluginDownloadRelay implements DownloadListener {

    public final PluginManager manager;

    public PluginDownloadRelay(PluginManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStart(@NonNull String key) {
        this.manager.handler.post(new DownloadStartTask(this, key));
    }

    @Override
    public void onProgress(@NonNull String key, long downloaded, long total) {
        this.manager.handler.post(new DownloadProgressTask(this, key, downloaded, total));
    }

    @Override
    public void onCode(@NonNull String key, int count) {
        // The count is handed to DownloadRetryTask as the retry count.
        this.manager.handler.post(new DownloadRetryTask(this, key, count));
    }

    @Override
    public void onFailure(@NonNull String key, @NonNull Throwable error) {
        this.manager.handler.post(new DownloadFailureTask(this, key, error));
    }

    @Override
    public void onSuccess(@NonNull String key, @NonNull String path) {
        this.manager.handler.post(new DownloadSuccessTask(this, key, path));
    }

}
