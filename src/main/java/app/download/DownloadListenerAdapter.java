/*
 * Adapts the downloader's tag-based callbacks to a Cocos package download listener: each callback
 * drops its tag and passes its remaining arguments to the wrapped listener.
 */
package app.download;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePackageManager;

public class DownloadListenerAdapter implements DownloadListener {
    public final CocosGamePackageManager.PackageDownloadListener listener;

    public DownloadListenerAdapter(CocosGamePackageManager.PackageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(@NonNull String tag) {
        listener.onDownloadStart();
    }

    @Override
    public void onProgress(@NonNull String tag, long received, long total) {
        listener.onDownloadProgress(received, total);
    }

    @Override
    public void onCode(@NonNull String tag, int code) {
        // A status code from the downloader reaches the engine as a retry notice carrying that
        // code.
        listener.onDownloadRetry(code);
    }

    @Override
    public void onSuccess(@NonNull String tag, String path) {
        listener.onDownloadSuccess(path);
    }

    @Override
    public void onFailure(@NonNull String tag, Throwable t) {
        listener.onDownloadFailure(t);
    }
}
