/*
 * Implements CocosGameCoreManager over cacheDir and filesDir. Downloads go through a
 * CoreDownloadManager created on first use, which joins requests for the same URL into one
 * session. Install, list and remove each wrap a task, submit it to executor, and keep the task and
 * its Future in maps, so cancelCoreRequest can cancel pending work and tell listeners whose tasks
 * had not begun. getCoreInfo reads an installed core's detail.json synchronously.
 */
package app.download;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameCoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

public class CoreManager implements CocosGameCoreManager {
    public CoreDownloadManager coreDownloader;
    public final CacheStorage downloader;

    public final File cacheDir;

    public final ExecutorService executor;

    /**
     * Keyed by the caller's rt_core_path string. In a WeakHashMap an entry may vanish once nothing
     * else holds its key, and cancelCoreRequest then no longer sees it.
     */
    public final WeakHashMap<String, CoreInstaller> installTasks = new WeakHashMap<>();

    // Listing keys are made in listCore and held nowhere else, so these two maps hold them
    // strongly.
    public final Map<String, PluginScanner2> listTasks = new HashMap<>();

    /**
     * Keyed by core name and held weakly, like installTasks.
     */
    public final WeakHashMap<String, CoreRemoveTask> removeTasks = new WeakHashMap<>();

    public final WeakHashMap<String, Future<?>> installFutures = new WeakHashMap<>();
    /**
     * Shares listTasks' keys; in the shown code its entries are removed only by cancelCoreRequest.
     */
    public final Map<String, Future<?>> listFutures = new HashMap<>();
    public final WeakHashMap<String, Future<?>> removeFutures = new WeakHashMap<>();

    public final File filesDir;

    public CoreManager(CacheStorage asyncDownloader, ExecutorService newExecutorService, File cacheDir, File filesDir) {
        downloader = asyncDownloader;
        executor = newExecutorService;
        this.cacheDir = cacheDir;
        this.filesDir = filesDir;
    }

    @Override
    public void cancelCoreRequest() {
        // Clearing sessions drops every listener before the in-flight downloads under the shared
        // tag are cancelled.
        if(coreDownloader != null) {
            coreDownloader.sessions.clear();
            coreDownloader.downloader.client.cancelByTag("rt_core_download", true);
        }

        for (Map.Entry<String, Future<?>> entry : installFutures.entrySet()) {
            // cancel(true) returns true only if the future had not completed. The listener is told
            // only when the task's running flag is still false.
            if (entry.getValue().cancel(true)) {
                String path = entry.getKey();
                CoreInstaller task = installTasks.get(path);
                if (task != null && !task.running) {
                    task.listener.onInstallFailure(new Throwable("installation cancelled"));
                }
            }
        }

        // The maps are cleared after the loop, so tasks whose cancel returned false are forgotten
        // too.
        installFutures.clear();
        installTasks.clear();

        for (Map.Entry<String, Future<?>> entry : removeFutures.entrySet()) {
            if (entry.getValue().cancel(true)) {
                String name = entry.getKey();
                CoreRemoveTask task = removeTasks.get(name);
                if (task != null && !task.started) {
                    task.listener.onRemoveFailure(new Throwable("core removing cancelled"));
                }
            }
        }

        removeFutures.clear();
        removeTasks.clear();

        for (Map.Entry<String, Future<?>> entry : listFutures.entrySet()) {
            if (entry.getValue().cancel(true)) {
                PluginScanner2 task = listTasks.get(entry.getKey());
                if (task != null && !task.started) {
                    task.listener.onListFailure(new Throwable("listing cancelled"));
                }
            }
        }

        listFutures.clear();
        listTasks.clear();
    }

    /**
     * A second request for a URL already downloading only adds its listener and calls
     * onDownloadStart for it once; a duplicate listener is ignored. A new request creates a
     * session in filesDir/core_<md5 of url>/ and keeps a cached detail.json only when rt_core_hash
     * is given and equals its md5. It then starts the file download from that file, or fetches the
     * file first through CoreDownloadCallback.
     */
    @Override
    public void downloadCore(@NonNull Bundle downloadSource, @NonNull CoreDownloadListener listener) {
        if (coreDownloader == null) {
            coreDownloader = new CoreDownloadManager(this.cacheDir.getAbsolutePath(), this.filesDir.getAbsolutePath(), downloader);
        }
        CoreDownloadManager manager = coreDownloader;
        final String url = downloadSource.getString("rt_core_url", null);
        if (TextUtils.isEmpty(url)) {
            listener.onDownloadFailure(new IllegalArgumentException("KEY_CORE_URL is not set"));
            return;
        }
        List<CoreDownloadListener> listeners = manager.sessions.get(url);
        if (listeners != null) {
            if (!listeners.contains(listener)) {
                listener.onDownloadStart();
                listeners.add(listener);
            }
        } else {
            listeners = new ArrayList<>();
            listeners.add(listener);
            manager.sessions.put(url, listeners);
            CoreDownloadManager.DownloadSession session = manager.new DownloadSession();
            final String hash = downloadSource.getString("rt_core_hash", null);
            session.url = url;
            // The trailing separator is needed because startDownload appends file names to
            // localDir directly.
            session.localDir = manager.dataDir + "/" + "core_" + Md5Utils.md5(url) + "/";
            File localdir = new File(session.localDir);
            if (!localdir.exists()) {
                if (!localdir.mkdirs()) {
                    IllegalAccessException ex = new IllegalAccessException("no permission to make dirs at" + manager.dataDir);
                    manager.mainHandler.post(new DownloadFailureTask(manager, url, ex));
                    return;
                }
            }
            final File detailFile = new File(session.localDir, "detail.json");
            if (detailFile.exists()) {
                if (!TextUtils.isEmpty(hash)) {
                    if (!hash.equals(Md5Utils.md5ForFile(detailFile))) {
                        detailFile.delete();
                    }
                } else {
                    detailFile.delete();
                }
            }
            // The listeners of the new session, at this point only the caller's, get
            // onDownloadStart before any download begins.
            List<CoreDownloadListener> listenerList = manager.sessions.get(url);
            if (listenerList != null) {
                for (CoreDownloadListener sessionListener : listenerList) {
                    sessionListener.onDownloadStart();
                }
            }
            if (detailFile.exists()) {
                session.startDownload(detailFile.getPath());
            } else {
                session.owner.downloader.download("rt_core_download",
                        url,
                        hash,
                        detailFile.getAbsolutePath(),
                        new CoreDownloadCallback(session, url, hash, detailFile.getAbsolutePath()));
            }
        }
    }

    /**
     * Returns null when cacheDir/coreName/detail.json is missing. Otherwise it returns a Bundle
     * with the core path, the version from index 1 and the description from index 5 of the detail
     * JSON array; each is null if the file cannot be read as an array or that index fails.
     */
    @Override
    public Bundle getCoreInfo(String coreName) {
        File coredir = new File(cacheDir, coreName);
        if (coredir.exists()) {
            File detailFile = new File(coredir, "detail.json");
            if (detailFile.exists()) {
                String detailPath = detailFile.getAbsolutePath();
                JSONArray detailJson = TextUtils.isEmpty(detailPath) ? null : RuntimeUtils.readJsonArrayFromFile(detailPath);
                Bundle bundle = new Bundle();
                bundle.putString("rt_core_path", coredir.getAbsolutePath());
                String version;
                if (detailJson == null) {
                    version = null;
                } else {
                    try {
                        version = detailJson.getString(1);
                    } catch (JSONException e) {
                        Log.e("a", e.toString());
                        version = null;
                    }
                }
                bundle.putString("rt_core_version", version);
                String versionDesc;
                if (detailJson == null) {
                    versionDesc = null;
                } else {
                    try {
                        versionDesc = detailJson.getString(5);
                    } catch (JSONException e) {
                        Log.e("a", e.toString());
                        versionDesc = null;
                    }
                }
                bundle.putString("rt_core_version_desc", versionDesc);

                return bundle;
            }
        }
        return null;
    }

    /**
     * A second install for the same rt_core_path replaces the stored task and Future without
     * cancelling the earlier one.
     */
    @Override
    public void installCore(@NonNull Bundle coreBundle, @NonNull CocosGameCoreManager.CoreInstallListener listener) {
        CoreInstaller task = new CoreInstaller(
                cacheDir.getAbsolutePath(),
                coreBundle,
                listener);
        String path = coreBundle.getString("rt_core_path");
        installTasks.put(path, task);
        installFutures.put(path, executor.submit(task));
    }

    @Override
    public void listCore(@NonNull CoreListListener listener) {
        // Each call starts its own scan; no listing is shared between listeners.
        String key = System.nanoTime() + "";
        PluginScanner2 task = new PluginScanner2(cacheDir.getAbsolutePath(), listener);
        listTasks.put(key, task);
        listFutures.put(key, executor.submit(task));
    }

    @Override
    public void removeCore(@NonNull String name, @NonNull CocosGameCoreManager.CoreRemoveListener listener) {
        // Every earlier remove task has recursive cleared, and only the newest keeps it set. A
        // repeated name replaces the stored task and Future without cancelling the earlier one.
        for (Map.Entry<String, CoreRemoveTask> entry : removeTasks.entrySet()) {
            CoreRemoveTask task = entry.getValue();
            if (task != null) {
                task.recursive = false;
            }
        }

        CoreRemoveTask task = new CoreRemoveTask(cacheDir.getAbsolutePath(), name, listener);
        task.recursive = true;
        removeTasks.put(name, task);
        removeFutures.put(name, executor.submit(task));
    }

}
