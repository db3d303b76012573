package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

/**
 * Relays progress for a key to all its listeners. The entry stays because more events follow.
 */
public class DownloadProgressTask implements Runnable {
    public final PluginDownloadRelay relay;
    public final String key;
    public final long downloaded;
    public final long total;

    public DownloadProgressTask(PluginDownloadRelay relay, String key, long downloaded, long total) {
        this.relay = relay;
        this.key = key;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        // With no entry (cancelled or finished), progress is silently dropped.
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        if (taskInfo != null) {
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadProgress(extras, this.downloaded, this.total);
            }
        }
    }
}
