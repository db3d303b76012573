/*
 * Builds one progress update as a Runnable so that it can be posted and run later. Exactly one of
 * downloader and relay is set, and relay being non-null selects the plugin path. Core listeners
 * are found in the manager's sessions map by key. Plugin listeners and the pluginInfo Bundle come
 * from the task info map under the key. A key with no entry is skipped silently.
 */
package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

/**
 * Relays progress for a key to all its listeners. The entry stays because more events follow.
 * Built with a CoreDownloadManager for a core download, or with a PluginDownloadRelay for a plugin.
 */
public class DownloadProgressTask implements Runnable {
    public final CoreDownloadManager downloader;
    public final PluginDownloadRelay relay;
    public final String key;
    public final long downloaded;
    public final long total;

    public DownloadProgressTask(CoreDownloadManager downloader, String key, long downloaded, long total) {
        this.downloader = downloader;
        this.relay = null;
        this.key = key;
        this.downloaded = downloaded;
        this.total = total;
    }

    public DownloadProgressTask(PluginDownloadRelay relay, String key, long downloaded, long total) {
        this.downloader = null;
        this.relay = relay;
        this.key = key;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        if (relay != null) {
            runPlugin();
            return;
        }
        List<CocosGameCoreManager.CoreDownloadListener> listeners = downloader.sessions.get(key);
        if (listeners != null) {
            for (CocosGameCoreManager.CoreDownloadListener listener : listeners) {
                listener.onDownloadProgress(downloaded, total);
            }
        }
    }

    private void runPlugin() {
        // The map is read when the task runs, not when it is built, so listeners added in between
        // also receive this update.
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        if (taskInfo != null) {
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            // Each downloadTasks entry must hold a listeners list, or this loop throws
            // NullPointerException.
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadProgress(extras, this.downloaded, this.total);
            }
        }
    }
}
