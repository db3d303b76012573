package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

/**
 * Terminal event: fails every listener of the key once. Built with a CoreDownloadManager for a
 * core download (the key is its url), or with a PluginDownloadRelay for a plugin.
 */
public class DownloadFailureTask implements Runnable {
    public final CoreDownloadManager downloader;
    public final PluginDownloadRelay relay;
    public final String key;
    public final Throwable error;

    public DownloadFailureTask(CoreDownloadManager downloader, String key, Throwable error) {
        this.downloader = downloader;
        this.relay = null;
        this.key = key;
        this.error = error;
    }

    public DownloadFailureTask(PluginDownloadRelay relay, String key, Throwable error) {
        this.downloader = null;
        this.relay = relay;
        this.key = key;
        this.error = error;
    }

    @Override
    public void run() {
        if (relay == null) {
            // As CoreDownloadSuccessNotifier does: the session is dropped, then each listener told.
            List<CocosGameCoreManager.CoreDownloadListener> listeners = downloader.sessions.remove(key);
            if (listeners != null) {
                for (CocosGameCoreManager.CoreDownloadListener listener : listeners) {
                    listener.onDownloadFailure(error);
                }
            }
            return;
        }
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        if (taskInfo != null) {
            // Removed before notifying so a listener that retries from its callback starts a new
            // download instead of joining this finished one.
            this.relay.manager.downloadTasks.remove(this.key);

            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadFailure(extras, this.error);
            }
        }
    }
}
