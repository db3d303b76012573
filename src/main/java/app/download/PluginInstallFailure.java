/*
 * Reports a failed plugin install to every listener registered for it. The key is the provider
 * alone, or provider_version when a version is set, so provider a with version 1.2 gives a_1.2.
 * This key must match how installTasks is keyed. task.callback must be a
 * PluginInstallCallbackImpl, because its owner holds the installTasks map.
 */
package app.download;

import android.os.Bundle;
import android.text.TextUtils;

import com.cocos.game.CocosGamePluginManagerV2;

import java.util.List;
import java.util.Map;

public class PluginInstallFailure implements Runnable {
    public final PluginInstallTask task;
    public final Throwable error;

    public PluginInstallFailure(PluginInstallTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        Bundle extras = task.extras;
        PluginInstallCallbackImpl installCallback = (PluginInstallCallbackImpl) task.callback;
        String key = extras.getString("provider");
        String version = extras.getString("version");
        if (!TextUtils.isEmpty(version)) {
            key = key + "_" + version;
        }
        // Removed before notifying, as downloads and uninstalls do, so a retry starts a new task.
        Map<?, ?> taskInfo = installCallback.owner.installTasks.remove(key);
        if (taskInfo != null) {
            for (CocosGamePluginManagerV2.PluginInstallListener listener
                    : (List<CocosGamePluginManagerV2.PluginInstallListener>) taskInfo.get("listeners")) {
                listener.onInstallFailure(extras, error);
            }
        }
    }
}
