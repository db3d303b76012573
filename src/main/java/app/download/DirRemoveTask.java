/*
 * Removes a target directory and its companion partFile on a worker thread, then posts one
 * uninstall result to handler. partFile is deleted first. If that fails, the outcome depends only
 * on whether target still exists; otherwise target is deleted recursively. callback must also be a
 * PluginManager.UninstallCallback, because every result goes through that cast, and a null error
 * means success.
 */
package app.download;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.File;

public class DirRemoveTask implements Runnable {
    /**
     * Marker type with no methods; the result method is reached through the cast in run.
     */
    public interface RemoveCallback {
    }

    public final Handler handler;

    public final File target;

    public final File partFile;

    public final RemoveCallback callback;

    public DirRemoveTask(@NonNull Handler handler, @NonNull File target, @NonNull File partFile, @NonNull RemoveCallback callback) {
        this.handler = handler;
        this.target = target;
        this.partFile = partFile;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (partFile.exists()) {
            final boolean ret = RuntimeUtils.deleteRecursive(partFile);
            // When partFile cannot be deleted, target is left alone and is reported removed only
            // if it is already gone.
            if (!ret) {
                if (target.exists()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((PluginManager.UninstallCallback) callback).onUninstallResult(target, new Throwable("plugin uninstall failure"));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((PluginManager.UninstallCallback) callback).onUninstallResult(target, null);
                        }
                    });
                }
                return;
            }
        }
        if (target.exists()) {
            final boolean ret = RuntimeUtils.deleteRecursive(target);
            if (ret) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((PluginManager.UninstallCallback) callback).onUninstallResult(target, null);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((PluginManager.UninstallCallback) callback).onUninstallResult(target, new Throwable("plugin uninstall failure"));
                    }
                });
            }
        } else {
            // A target that is already absent counts as success.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((PluginManager.UninstallCallback) callback).onUninstallResult(target, null);
                }
            });
        }
    }
}
