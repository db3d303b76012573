/*
 * Builds one CoreManager and one GamePackageManager from the Context at construction. Its getters
 * always return those same instances.
 */
package app.loader.download;

import android.content.Context;

/**
 * Makes the downloaders the loading stages use, sharing one per factory.
 */
public class DownloaderFactory {
    public final CoreManager coreManager;
    public final GamePackageManager packageManager;

    public DownloaderFactory(Context context) {
        this.coreManager = new CoreManager(context);
        this.packageManager = new GamePackageManager(context);
    }

    public CoreManager getCoreManager() {
        return coreManager;
    }

    public GamePackageManager getPackageManager() {
        return packageManager;
    }
}
