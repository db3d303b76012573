package app.download;

import com.cocos.game.CocosGameCoreManager;

import java.util.List;

public class DownloadProgressTask implements Runnable {
    public final CoreDownloadManager downloader;
    public final String key;
    public final long downloaded;
    public final long total;

    public DownloadProgressTask(CoreDownloadManager downloader, String key, long downloaded, long total) {
        this.downloader = downloader;
        this.key = key;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        // If no listener list is registered under the key, this update is dropped.
        List<CocosGameCoreManager.CoreDownloadListener> listeners = downloader.sessions.get(key);
        if (listeners != null) {
            for (CocosGameCoreManager.CoreDownloadListener listener : listeners) {
                listener.onDownloadProgress(downloaded, total);
            }
        }
    }
}
