/*
 * A Runnable that deletes one game's package directory and reports the result to a remove
 * listener. Each outcome (missing dir, deleted, or delete failed) is posted to the handler. That
 * posted code first drops the game's entries from the shared futures and tasks maps, then calls
 * the listener, so the bookkeeping is cleared before the listener runs.
 */
package app.download;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePackageManager;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class PackageRemoveTask implements Runnable {

    @NonNull
    public final Handler handler;
    @NonNull
    public final WeakHashMap<String, Future<?>> futures;
    @NonNull
    public final WeakHashMap<String, PackageRemoveTask> tasks;

    // args
    @NonNull
    public final String gameId;
    @NonNull
    public final File packageDir;
    @NonNull
    public final CocosGamePackageManager.PackageRemoveListener removeListener;

    // data
    public boolean started = false;

    public PackageRemoveTask(@NonNull Handler handler,
                      @NonNull WeakHashMap<String, Future<?>> futures,
                      @NonNull WeakHashMap<String, PackageRemoveTask> tasks,
                      @NonNull String gameId,
                      @NonNull File packageDir,
                      @NonNull CocosGamePackageManager.PackageRemoveListener removeListener) {
        this.handler = handler;
        this.futures = futures;
        this.tasks = tasks;
        this.gameId = gameId;
        this.packageDir = packageDir;
        this.removeListener = removeListener;
    }

    @Override
    public void run() {
        // start
        started = true;

        // if the target dir doesn't exists
        if (!packageDir.exists()) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The map cleanup runs on the handler thread, the same thread the listener
                    // runs on.
                    futures.remove(gameId);
                    tasks.remove(gameId);
                    removeListener.onRemoveFailure(new Throwable("game package not exists"));
                }
            });
            return;
        }

        // we don't care about the dir content, just delete it
        boolean removed = RuntimeUtils.deleteRecursive(this.packageDir);
        // Only the boolean from deleteRecursive decides which callback is posted.
        if (removed) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    futures.remove(gameId);
                    tasks.remove(gameId);
                    removeListener.onRemoveSuccess();
                }
            });
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    futures.remove(gameId);
                    tasks.remove(gameId);
                    removeListener.onRemoveFailure(new Throwable("game package remove failure"));
                }
            });
        }
    }
}
