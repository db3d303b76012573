/*
 * Lists installed game packages on a worker thread. It scans the direct subdirectories of dir,
 * asks the package manager for info under each subdirectory's name, and posts the collected
 * bundles to listener through handler. The result runnable also removes this task's entries under
 * key from pendingFutures and listTasks, which it shares with the code that scheduled it. Those
 * removals and the listener callback run on the handler's thread, not the worker.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePackageManager;

import java.io.File;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class PackageListTask implements Runnable {
    public final CocosGamePackageManager.PackageListListener listener;

    public final Handler handler;

    public final File dir;

    public final String key;

    /**
     * These are WeakHashMaps keyed by String, so an entry can disappear once its key string is no
     * longer strongly referenced elsewhere.
     */
    public final WeakHashMap<String, Future<?>> pendingFutures;

    public final WeakHashMap<String, PackageListTask> listTasks;

    public final CocosGamePackageManager packageManager;

    /**
     * Set when run starts and never reset here.
     */
    public boolean running = false;


    public PackageListTask(
            @NonNull CocosGamePackageManager packageManager,
            @NonNull Handler handler,
            @NonNull WeakHashMap<String, Future<?>> pendingFutures,
            @NonNull WeakHashMap<String, PackageListTask> listTasks,
            @NonNull String key,
            @NonNull File dir,
            @NonNull CocosGamePackageManager.PackageListListener listener) {
        this.packageManager = packageManager;
        this.handler = handler;
        this.pendingFutures = pendingFutures;
        this.listTasks = listTasks;
        this.key = key;
        this.dir = dir;
        this.listener = listener;
    }

    @Override
    public void run() {
        running = true;
        // The result is a HashSet, so the order of the returned bundles is not defined.
        HashSet<Bundle> packageBundles = new HashSet<>();
        // A missing dir, or a dir that is not a directory, is not an error: the listener gets an
        // empty array through onListSuccess.
        if (this.dir.exists()
                && this.dir.isDirectory()) {
            File[] innerDirectories = this.dir.listFiles();
            // listFiles returns null on an I/O error, and that case is handled like an empty
            // directory.
            if (innerDirectories != null) {
                for (File innerDirectory : innerDirectories) {
                    // The interrupt is checked once per entry. On interrupt, a failure is posted
                    // and run returns before the success post, so every normal exit posts exactly
                    // one of the two callbacks.
                    if (Thread.currentThread().isInterrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingFutures.remove(key);
                                listTasks.remove(key);
                                listener.onListFailure(new InterruptedException("list package interrupted"));
                            }
                        });
                        return;
                    }
                    // Plain files are skipped, each directory name is used as a game id, and ids
                    // with no package info are left out.
                    if (innerDirectory.isDirectory()) {
                        String packageGameId = innerDirectory.getName();
                        Bundle packageInfo;
                        if ((packageInfo = packageManager.getPackageInfo(packageGameId)) != null) {
                            packageBundles.add(packageInfo);
                        }
                    }
                }
            }
        }

        // The array is filled before posting, so the handler thread receives a fixed result.
        Bundle[] bundles = new Bundle[packageBundles.size()];
        packageBundles.toArray(bundles);
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingFutures.remove(key);
                listTasks.remove(key);
                listener.onListSuccess(bundles);
            }
        });
    }


}
