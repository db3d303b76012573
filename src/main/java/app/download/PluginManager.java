/*
 * Coordinates plugin download, install, listing and uninstall. Each request is keyed, and a second
 * request for a key already in progress only adds its listener to the existing entry. Background
 * work runs on the executor or through CacheStorage, and results come back through callbacks
 * posted to the main-looper handler. Terminal callbacks remove the entry before notifying, and
 * cancelPluginRequest drains all four maps at once. The maps are plain HashMaps with no locking.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos.game.CocosGamePluginManagerV2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * 插件的下载、安装、列举与卸载管理
 */
public class PluginManager implements CocosGamePluginManagerV2 {

    public final ExecutorService executor;

    public final File pluginDir;
    public final CacheStorage downloader;

    /**
     * Keyed by provider[_version][_hash]. Each value holds a "pluginInfo" Bundle and a mutable
     * "listeners" list. Entries are removed by DownloadSuccessTask, DownloadFailureTask or
     * cancelPluginRequest.
     */
    public final Map<String, Map<String, Object>> downloadTasks = new HashMap<>();
    /**
     * Keyed by provider[_version] only, so the hash plays no part here. Each value holds "task",
     * "listeners" and the executor "future" that cancellation uses.
     */
    public final Map<String, Map<String, Object>> installTasks = new HashMap<>();
    /**
     * Holds the single in-progress list request directly under "task", "listeners" and "future".
     * An empty map means no scan is running.
     */
    public final Map<String, Object> listTasks = new HashMap<>();
    /**
     * Keyed by the absolute package path that UninstallCallback receives back as a File.
     */
    public final Map<String, Map<String, Object>> uninstallTasks = new HashMap<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DownloadListener downloadCallback = new PluginDownloadRelay(this);

    public final PluginInstallTask.InstallCallback installCallback = new PluginInstallCallbackImpl(this);

    /**
     * Both callbacks clear listTasks before iterating. A listener that calls listPlugin then
     * starts a new scan instead of appending to the list being iterated, which would throw
     * ConcurrentModificationException.
     */
    public final PluginListListener listCallback = new PluginListListener() {
        @Override
        public void onListFailure(@NonNull Throwable error) {
            // Null listeners means cancelPluginRequest already drained the request, so a late
            // result is ignored.
            List<PluginListListener> listeners = (List<PluginListListener>) listTasks.get("listeners");
            if (listeners != null) {
                listTasks.clear();
                for (PluginListListener listener : listeners) {
                    listener.onListFailure(error);
                }
            }
        }

        @Override
        public void onListSuccess(@NonNull Bundle[] pkgInfos) {
            List<PluginListListener> listeners = (List<PluginListListener>) listTasks.get("listeners");
            if (listeners != null) {
                listTasks.clear();
                for (PluginListListener listener : listeners) {
                    listener.onListSuccess(pkgInfos);
                }
            }
        }
    };

    public final UninstallCallback uninstallCallback = new UninstallCallback();

    /**
     * Looks up the task by the absolute path of the removed package file. A missing entry means
     * the uninstall was cancelled and its listeners were already failed.
     */
    public class UninstallCallback implements DirRemoveTask.RemoveCallback {
        public void onUninstallResult(@NonNull File key, @Nullable Throwable error) {
            String path = key.getAbsolutePath();
            Map<String, Object> taskInfo = uninstallTasks.get(path);
            if (taskInfo != null) {
                uninstallTasks.remove(path);
                List<PluginUninstallListener> listeners = (List<PluginUninstallListener>) taskInfo.get("listeners");
                // A null error counts as success.
                if (error == null) {
                    for (PluginUninstallListener listener : listeners) {
                        listener.onUninstallSuccess();
                    }
                } else {
                    for (PluginUninstallListener listener : listeners) {
                        listener.onUninstallFailure(error);
                    }
                }
            }

        }
    }


    public PluginManager(@NonNull ExecutorService executor, @NonNull CacheStorage downloader, @NonNull File pluginDir) {
        this.executor = executor;
        this.pluginDir = pluginDir;
        this.downloader = downloader;
    }

    @Override
    public Bundle getPluginInfo(@NonNull Bundle info) {
        String pluginProvider = info.getString("provider", "");
        if (TextUtils.isEmpty(pluginProvider)) {
            return null;
        }
        String version = info.getString("version");

        JSONObject detailJson = RuntimeUtils.readJsonFromFile(this.detailFile(pluginProvider, version));
        // A detail file only vetoes the package when it is readable and its hash is empty. When
        // readJsonFromFile returns null, the package-existence check alone decides.
        if (detailJson != null) {
            String hash = detailJson.optString("rt_plugin_package_hash");
            if (TextUtils.isEmpty(hash)) {
                return null;
            }
        }

        File pluginPackage = this.packageFile(pluginProvider, version);
        if (pluginPackage.exists()) {
            Bundle newInfo = new Bundle(info);
            newInfo.putString("rt_plugin_package_path", pluginPackage.getAbsolutePath());
            return newInfo;
        } else {
            return null;
        }
    }

    @Override
    public void downloadPluginPackage(@NonNull Bundle pluginInfo, @NonNull PluginDownloadListener listener) {
        String url = pluginInfo.getString("rt_plugin_package_url", "");
        if (TextUtils.isEmpty(url)) {
            listener.onPluginDownloadFailure(pluginInfo, new IllegalArgumentException("invalid parameter KEY_PLUGIN_PACKAGE_URL"));
            return;
        }
        String pluginProvider = pluginInfo.getString("provider", "");

        if (TextUtils.isEmpty(pluginProvider)) {
            listener.onPluginDownloadFailure(pluginInfo, new IllegalArgumentException("invalid parameter GAME_CONFIG_PLUGIN_PROVIDER"));
            return;
        }
        String version = pluginInfo.getString("version");
        String key = pluginProvider;
        if (!TextUtils.isEmpty(version)) {
            key = key + "_" + version;
        }

        String hash = pluginInfo.getString("rt_plugin_package_hash");
        if (!TextUtils.isEmpty(hash)) {
            key = key + "_" + hash;
        }

        Map<String, Object> taskInfo = downloadTasks.get(key);
        if (taskInfo == null) {
            // The caller's Bundle is copied before paths are added, so it is not mutated. A second
            // copy is stored, so later edits to the local one don't leak into listener callbacks.
            pluginInfo = new Bundle(pluginInfo);
            pluginInfo.putString("plugin_detail_json_path", this.detailFile(pluginProvider, version).getAbsolutePath());
            pluginInfo.putString("path", this.packageFile(pluginProvider, version).getAbsolutePath());
            taskInfo = new HashMap<>();
            taskInfo.put("pluginInfo", new Bundle(pluginInfo));
            taskInfo.put("listeners", new ArrayList<>(Collections.singletonList(listener)));

            downloadTasks.put(key, taskInfo);
            // The entry is stored before the download starts, so events the relay posts can find
            // it by the same key.
            downloader.download(key, url, hash, null, downloadCallback);
        } else {
            //noinspection unchecked
            List<PluginDownloadListener> listeners = (List<PluginDownloadListener>) taskInfo.get("listeners");
            listeners.add(listener);
        }
    }


    @Override
    public void installPluginPackage(@NonNull Bundle pkgInfo, @NonNull PluginInstallListener listener) {
        String pluginProvider = pkgInfo.getString("provider", "");
        if (TextUtils.isEmpty(pluginProvider)) {
            listener.onInstallFailure(pkgInfo, new IllegalArgumentException("invalid parameter GAME_CONFIG_PLUGIN_PROVIDER"));
            return;
        }
        String pluginPackagePath = pkgInfo.getString("rt_plugin_package_path", "");
        if (TextUtils.isEmpty(pluginPackagePath)) {
            listener.onInstallFailure(pkgInfo, new IllegalArgumentException("invalid parameter KEY_PLUGIN_PACKAGE_PATH"));
            return;
        }
        String version = pkgInfo.getString("version");
        String key = pluginProvider;
        if (!TextUtils.isEmpty(version)) {
            key = key + "_" + version;
        }

        Map<String, Object> taskInfo = installTasks.get(key);
        if (taskInfo == null) {
            pkgInfo = new Bundle(pkgInfo);
            pkgInfo.putString("plugin_detail_json_path", this.detailFile(pluginProvider, version).getAbsolutePath());
            pkgInfo.putString("path", this.packageFile(pluginProvider, version).getAbsolutePath());
            PluginInstallTask installTask = new PluginInstallTask(handler, pkgInfo, installCallback);

            taskInfo = new HashMap<>();
            taskInfo.put("task", installTask);
            taskInfo.put("listeners", new ArrayList<>(Collections.singletonList(listener)));
            // The Future is kept so cancelPluginRequest can interrupt the running install.
            taskInfo.put("future", executor.submit(installTask));

            installTasks.put(key, taskInfo);
        } else {
            //noinspection unchecked
            List<PluginInstallListener> listeners = (List<PluginInstallListener>) taskInfo.get("listeners");
            listeners.add(listener);
        }
    }

    @Override
    public void listPlugin(@NonNull PluginListListener listener) {
        List<PluginListListener> listeners = (List<PluginListListener>) listTasks.get("listeners");
        if (listeners == null) {
            PluginScanner listTask = new PluginScanner(handler, pluginDir, listCallback);

            listTasks.put("task", listTask);
            listTasks.put("listeners", new ArrayList<>(Collections.singletonList(listener)));
            listTasks.put("future", executor.submit(listTask));
        } else {
            listeners.add(listener);
        }
    }

    @Override
    public void uninstallPluginPackage(@NonNull Bundle pkgInfo, @NonNull PluginUninstallListener listener) {
        String pluginProvider = pkgInfo.getString("provider", "");
        if (TextUtils.isEmpty(pluginProvider)) {
            listener.onUninstallFailure(new IllegalArgumentException("invalid parameter GAME_CONFIG_PLUGIN_PROVIDER"));
            return;
        }
        String version = pkgInfo.getString("version");
        File pluginPackageFile = this.packageFile(pluginProvider, version);
        File pluginDetailFile = this.detailFile(pluginProvider, version);

        String key = pluginPackageFile.getAbsolutePath();
        Map<String, Object> taskInfo = uninstallTasks.get(key);
        if (taskInfo == null) {
            // DirRemoveTask is given both the package file and the detail file to remove.
            DirRemoveTask uninstallTask = new DirRemoveTask(handler, pluginPackageFile, pluginDetailFile, uninstallCallback);

            taskInfo = new HashMap<>();
            taskInfo.put("task", uninstallTask);
            taskInfo.put("listeners", new ArrayList<>(Collections.singletonList(listener)));
            taskInfo.put("future", executor.submit(uninstallTask));

            uninstallTasks.put(key, taskInfo);
        } else {
            //noinspection unchecked
            List<PluginUninstallListener> listeners = (List<PluginUninstallListener>) taskInfo.get("listeners");
            listeners.add(listener);
        }

    }

    @Override
    public void cancelPluginRequest() {
        HashMap<String, Map<String, Object>> cancelledDownloads = new HashMap<>();
        this.copyAndClear(downloadTasks, cancelledDownloads);
        for (Map.Entry<String, Map<String, Object>> entry : cancelledDownloads.entrySet()) {
            // Cancels the client request by the same key that was passed to CacheStorage.download.
            downloader.client.cancelByTag(entry.getKey(), true);

            Map<String, Object> taskInfo = entry.getValue();
            Bundle extras = (Bundle) taskInfo.get("pluginInfo");
            //noinspection unchecked
            List<PluginDownloadListener> listeners = (List<PluginDownloadListener>) taskInfo.get("listeners");
            for (PluginDownloadListener listener : listeners) {
                listener.onPluginDownloadFailure(extras, new CancellationException("user cancel"));
            }
        }

        HashMap<String, Map<String, Object>> cancelledInstalls = new HashMap<>();
        this.copyAndClear(installTasks, cancelledInstalls);
        for (Map.Entry<String, Map<String, Object>> entry : cancelledInstalls.entrySet()) {
            Map<String, Object> taskInfo = entry.getValue();
            //noinspection unchecked
            Future<Void> future = (Future<Void>) taskInfo.get("future");
            // cancel(true) interrupts the install thread if it is already running.
            future.cancel(true);

            PluginInstallTask task = (PluginInstallTask) taskInfo.get("task");
            Bundle extras = task.extras;
            //noinspection unchecked
            List<PluginInstallListener> listeners = (List<PluginInstallListener>) taskInfo.get("listeners");
            for (PluginInstallListener listener : listeners) {
                listener.onInstallFailure(extras, new CancellationException("user cancel"));
            }
        }

        HashMap<String, Object> cancelledList = new HashMap<>();
        this.copyAndClear(listTasks, cancelledList);
        //noinspection unchecked
        Future<Void> future = (Future<Void>) cancelledList.get("future");
        // there may be no list request in progress
        if (future != null) {
            future.cancel(true);
        }
        //noinspection unchecked
        List<PluginListListener> listeners = (List<PluginListListener>) cancelledList.get("listeners");
        if (listeners != null) {
            for (PluginListListener listener : listeners) {
                listener.onListFailure(new CancellationException("user cancel"));
            }
        }

        HashMap<String, Map<String, Object>> cancelledUninstalls = new HashMap<>();
        this.copyAndClear(uninstallTasks, cancelledUninstalls);
        for (Map.Entry<String, Map<String, Object>> entry : cancelledUninstalls.entrySet()) {
            Map<String, Object> taskInfo = entry.getValue();
            //noinspection unchecked
            Future<Void> uninstallFuture = (Future<Void>) taskInfo.get("future");
            uninstallFuture.cancel(true);
            //noinspection unchecked
            List<PluginUninstallListener> uninstallListeners = (List<PluginUninstallListener>) taskInfo.get("listeners");
            for (PluginUninstallListener listener : uninstallListeners) {
                listener.onUninstallFailure(new CancellationException("user cancel"));
            }
        }
    }

    public final File detailFile(@NonNull String provider, @Nullable String version) {
        // Example: provider "p" and version "2" give pluginDir/p_2.detail.json; an empty or null
        // version gives pluginDir/p.detail.json.
        if (TextUtils.isEmpty(version)) {
            return new File(this.pluginDir, String.format("%s%s", provider, ".detail.json"));
        } else {
            return new File(this.pluginDir, String.format("%s%s%s%s", provider, "_", version, ".detail.json"));
        }
    }

    public final File packageFile(@NonNull String provider, @Nullable String version) {
        // Same naming as detailFile without the suffix, e.g. pluginDir/p_2 or pluginDir/p.
        if (TextUtils.isEmpty(version)) {
            return new File(this.pluginDir, provider);
        } else {
            return new File(this.pluginDir, String.format("%s%s%s", provider, "_", version));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void copyAndClear(@NonNull Map src, @NonNull Map dst) {
        Set entries = src.entrySet();
        for (Object entry : entries) {
            Map.Entry pair = (Map.Entry) entry;
            dst.put(pair.getKey(), pair.getValue());
        }
        src.clear();
    }

}
