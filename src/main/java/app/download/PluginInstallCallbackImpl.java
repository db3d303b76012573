/*
 * Completes plugin installs. From the finished package's info bundle it rebuilds the task key from
 * provider and version, and takes that key's entry out of the owner's installTasks map. It then
 * calls onInstallSuccess on each listener stored in the entry under "listeners".
 */
package app.download;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePluginManagerV2.PluginInstallListener;

import java.util.List;
import java.util.Map;

/**
 * Delivers a finished plugin install to every listener registered under its key in the owner.
 */
public class PluginInstallCallbackImpl implements PluginInstallTask.InstallCallback {
    public final PluginManager owner;

    public PluginInstallCallbackImpl(PluginManager owner) {
        this.owner = owner;
    }

    public void onInstallComplete(@NonNull Bundle pkgInfo) {
        // Rebuilds the key exactly as installPluginPackage does. For example, provider "p"
        // with version "2" gives "p_2", and no hash is appended.
        String key = pkgInfo.getString("provider");
        String version = pkgInfo.getString("version");
        // A null or empty version leaves the key as the bare provider, e.g. "p".
        if (!TextUtils.isEmpty(version)) {
            key = key + "_" + version;
        }
        // No entry means cancelPluginRequest already cleared the map and failed the listeners.
        // Removed before notifying so a later install of the same key starts a new task.
        Map<String, Object> taskInfo = owner.installTasks.remove(key);
        if (taskInfo != null) {
            // The map stores listeners as a plain Object, so this cast assumes a List of
            // PluginInstallListener was stored under "listeners".
            List<PluginInstallListener> listeners = (List<PluginInstallListener>) taskInfo.get("listeners");
            for (PluginInstallListener listener : listeners) {
                listener.onInstallSuccess(pkgInfo);
            }
        }
    }
}
