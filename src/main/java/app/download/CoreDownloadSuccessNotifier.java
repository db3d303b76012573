/*
 * When run, takes the listener list stored under key in the owner's sessions map, removes that
 * entry and reports value as a download success to each listener in it.
 */
package app.download;

import com.cocos.game.CocosGameCoreManager;

import java.util.List;

public class CoreDownloadSuccessNotifier implements Runnable {
    public final CoreDownloadManager owner;

    public final String key;

    public final String value;

    public CoreDownloadSuccessNotifier(CoreDownloadManager owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        List<CocosGameCoreManager.CoreDownloadListener> listeners = this.owner.sessions.get(this.key);
        // The entry is removed before the callbacks run, so this notifier reports a stored list
        // once, and a missing entry simply notifies nobody.
        this.owner.sessions.remove(this.key);
        if (listeners != null) {
            for (CocosGameCoreManager.CoreDownloadListener listener : listeners) {
                listener.onDownloadSuccess(this.value);
            }
        }
    }
}
