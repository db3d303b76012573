/*
 * Installs a plugin from a package archive on a worker thread. It compares the archive's MD5 with
 * the hash stored in the plugin's detail JSON. If they match and the plugin path exists, it
 * reports completion without unzipping. Otherwise it removes the stale detail JSON and plugin tree
 * and unzips the archive into the plugin path. PluginUnzipListener turns the unzip callbacks into
 * Runnables posted to handler, and on finish it records the new hash and deletes the archive. The
 * callback must be a PluginInstallCallbackImpl, because the completion and progress paths cast it.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePluginManagerV2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInstallTask implements Runnable {
    public final Handler handler;

    /**
     * Carries the three paths and is also the Bundle handed back to listeners.
     */
    public final Bundle extras;

    public final InstallCallback callback;


    public final String packagePath;

    public final String pluginPath;

    public final String detailJsonPath;

    public PluginInstallTask(
            @NonNull Handler handler,
            @NonNull Bundle extras,
            @NonNull InstallCallback callback) {
        this.handler = handler;
        this.extras = extras;
        // A missing key leaves the field null, and new File(null) in run then throws a
        // NullPointerException.
        this.packagePath = extras.getString("rt_plugin_package_path");
        this.pluginPath = extras.getString("path");
        this.detailJsonPath = extras.getString("plugin_detail_json_path");
        this.callback = callback;
    }


    /**
     * Clears the plugin directory on the calling thread before posting, so a half-extracted plugin
     * is not left behind.
     */
    public static void notifyFailure(PluginInstallTask task, Throwable throwable) {
        RuntimeUtils.deleteDirContents(task.pluginPath, null);
        task.handler.post(new PluginInstallFailure(task, throwable));
    }

    @Override
    public void run() {
        File detailJsonFile = new File(detailJsonPath);
        File pluginFile = new File(pluginPath);
        // The hash is taken before unzipping and passed to the listener, so the recorded hash
        // matches the archive that was actually extracted.
        String packageHash = Md5Utils.md5ForFile(new File(packagePath));
        if (detailJsonFile.exists()) {
            JSONObject detailJson = RuntimeUtils.readJsonFromFile(detailJsonFile);
            // package has not changed
            if (null != detailJson && !TextUtils.isEmpty(detailJson.optString("rt_plugin_package_hash")) && detailJson.optString("rt_plugin_package_hash").equals(packageHash) && pluginFile.exists()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((PluginInstallCallbackImpl) callback).onInstallComplete(extras);
                    }
                });
                return;
            }

            // If the old detail JSON cannot be deleted, the install fails with the same steps as
            // notifyFailure.
            if (!detailJsonFile.delete()) {
                Throwable throwable = new Throwable("io exception");
                RuntimeUtils.deleteDirContents(pluginPath, null);
                handler.post(new PluginInstallFailure(this, throwable));
                return;
            }
            // The old plugin tree is removed so files from a previous package do not mix with the
            // new ones.
            if (pluginFile.exists()) {
                RuntimeUtils.deleteRecursive(pluginFile);
            }
        }
        // When there is no detail JSON, the archive is unzipped straight over whatever is at
        // pluginPath.
        ZipUtils.unzip(packagePath, pluginPath, "", null, false, new PluginUnzipListener(this, packageHash));
    }

    public class PluginUnzipListener implements ZipUtils.ZipProgressListener {

        private final PluginInstallTask task;

        private final String hash;

        public PluginUnzipListener(PluginInstallTask task, String hash) {
            this.task = task;
            this.hash = hash;
        }

        @Override
        public boolean isCancelled() {
            // This checks the thread that calls it, which is the thread running the unzip, so
            // interrupting the worker cancels the extraction.
            return Thread.currentThread().isInterrupted();
        }

        @Override
        public void onProgress(float percent) {
            task.handler.post(new InstallProgressNotifier(this, percent));
        }

        @Override
        public void onError(String message, Throwable throwable) {
            PluginInstallTask.notifyFailure(task, throwable);
        }

        @Override
        public void onCancel() {
            PluginInstallTask.notifyFailure(task, new InterruptedException("installPackage.onUnzipInterrupt"));
        }

        /**
         * Runs on the unzip thread. Any fields already in the detail JSON are kept and the hash is
         * added. If the file is missing or unreadable, a new object is started.
         */
        @Override
        public void onFinish() {
            JSONObject detailJson;
            if ((detailJson = RuntimeUtils.readJsonFromPath(task.detailJsonPath)) == null) {
                detailJson = new JSONObject();
            }

            try {
                detailJson.put("rt_plugin_package_hash", this.hash);
            } catch (JSONException e) {
                task.handler.post(new InstallFailedNotifier(this));
                return;
            }

            try (FileWriter writer = new FileWriter(task.detailJsonPath)) {
                writer.write(detailJson.toString());
                writer.flush();
                // Completion is posted before the archive is deleted. If writing fails, the
                // archive is kept and notifyFailure clears the plugin directory.
                task.handler.post(new InstallDoneNotifier(this));
                RuntimeUtils.deleteFile(task.packagePath);
            } catch (IOException e) {
                notifyFailure(this.task, e);
            }
        }

        public class InstallProgressNotifier implements Runnable {
            private final PluginUnzipListener unzipListener;

            private final float progress;

            public InstallProgressNotifier(PluginUnzipListener unzipListener, float progress) {
                this.unzipListener = unzipListener;
                this.progress = progress;
            }

            @Override
            public void run() {
                PluginInstallTask installTask = unzipListener.task;
                Bundle bundle = installTask.extras;
                PluginInstallCallbackImpl installCallback = (PluginInstallCallbackImpl) installTask.callback;
                // sessions are keyed by provider, or provider_version when a version is given
                String sessionKey = bundle.getString("provider");
                String version = bundle.getString("version");
                if (!TextUtils.isEmpty(version)) {
                    sessionKey = sessionKey + "_" + version;
                }
                Map<String, Object> session = installCallback.owner.installTasks.get(sessionKey);
                // When no session is registered under the key, the progress update is dropped.
                if (session != null) {
                    // The percent from the unzip is truncated, so 45.6 becomes 45.
                    int percent = (int) progress;
                    // The "listeners" value is cast without a check, so it must hold a list of
                    // PluginInstallListener.
                    for (CocosGamePluginManagerV2.PluginInstallListener listener : (List<CocosGamePluginManagerV2.PluginInstallListener>) session.get("listeners")) {
                        listener.onInstallProgress(bundle, percent);
                    }
                }
            }
        }

        public class InstallFailedNotifier implements Runnable {

            private final PluginUnzipListener unzipListener;

            public InstallFailedNotifier(PluginUnzipListener unzipListener) {
                this.unzipListener = unzipListener;
            }

            @Override
            public void run() {
                PluginInstallTask installTask = unzipListener.task;
                ((PluginInstallCallbackImpl) installTask.callback).onInstallComplete(installTask.extras);
            }
        }


        public class InstallDoneNotifier implements Runnable {
            private final PluginUnzipListener unzipListener;

            public InstallDoneNotifier(PluginUnzipListener unzipListener) {
                this.unzipListener = unzipListener;
            }

            @Override
            public void run() {
                PluginInstallTask installTask = unzipListener.task;
                ((PluginInstallCallbackImpl) installTask.callback).onInstallComplete(installTask.extras);
            }
        }
    }

    /**
     * Has no methods. The code casts instances to PluginInstallCallbackImpl before use.
     */
    public interface InstallCallback {

    }
}
