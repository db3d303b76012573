/*
 * Runs on the main-looper handler after PluginDownloadRelay.onStart. It calls
 * onPluginDownloadStart on every listener waiting on the key, passing the stored pluginInfo
 * Bundle. The downloadTasks entry is left in place, so the later progress, retry and terminal
 * events can still reach the same listeners.
 */
package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

public class DownloadStartTask implements Runnable {
    public final PluginDownloadRelay relay;
    public final String key;

    public DownloadStartTask(PluginDownloadRelay relay, String key) {
        this.relay = relay;
        this.key = key;
    }

    @Override
    public void run() {
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        if (taskInfo != null) {
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadStart(extras);
            }
        }
    }
}
