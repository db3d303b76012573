/*
 * Tells every plugin download listener of a key that a retry is happening, along with the retry
 * count. The entry stays in downloadTasks, so later start, progress, success or failure events for
 * the same key still find the listeners. PluginDownloadRelay.onCode posts it to the main-looper
 * handler.
 */
package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

public class DownloadRetryTask implements Runnable {
    public final PluginDownloadRelay relay;
    public final String key;
    public final int retryCount;

    public DownloadRetryTask(PluginDownloadRelay relay, String key, int retryCount) {
        this.relay = relay;
        this.key = key;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        // No entry means the request already succeeded, failed or was cancelled, so the event is
        // dropped.
        if (taskInfo != null) {
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadRetry(extras, this.retryCount);
            }
        }
    }
}
