/*
 * Terminal success event for a plugin download, posted by PluginDownloadRelay.onSuccess. It
 * removes the key from downloadTasks and then gives every listener the stored pluginInfo and the
 * downloaded path. A new downloadPluginPackage call for the key after this point starts a fresh
 * download instead of joining the finished one.
 */
package app.download;

import android.os.Bundle;

import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

public class DownloadSuccessTask implements Runnable {
    public final PluginDownloadRelay relay;
    public final String key;
    public final String path;

    public DownloadSuccessTask(PluginDownloadRelay relay, String key, String path) {
        this.relay = relay;
        this.key = key;
        this.path = path;
    }

    @Override
    public void run() {
        Map<String, Object> taskInfo = this.relay.manager.downloadTasks.get(this.key);
        if (taskInfo != null) {
            // The entry is removed before listeners run, so a listener that re-requests the same
            // plugin registers a new task.
            this.relay.manager.downloadTasks.remove(this.key);
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<CocosGamePluginManagerV2.PluginDownloadListener> listeners = (List<CocosGamePluginManagerV2.PluginDownloadListener>) taskInfo.get("listeners");
            for (CocosGamePluginManagerV2.PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadSuccess(extras, this.path);
            }
        }
    }
}
