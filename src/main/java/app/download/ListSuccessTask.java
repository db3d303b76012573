/*
 * When run, hands the found plugin bundles to onListSuccess on the owner's listener, so the result
 * can be posted to a handler.
 */
package app.download;

import android.os.Bundle;

public class ListSuccessTask implements Runnable {
    public final Bundle[] bundles;
    public final PluginScanner2 owner;

    public ListSuccessTask(PluginScanner2 owner, Bundle[] bundles) {
        this.owner = owner;
        this.bundles = bundles;
    }

    @Override
    public void run() {
        owner.listener.onListSuccess(bundles);
    }
}
