/*
 * Implements the engine's package manager using a tag-based downloader, an executor and a root
 * folder. Under that root, each game id gets a folder holding detail.json and one subfolder per
 * version. Downloads go straight to the downloader under one shared tag. Install, remove and list
 * requests become tasks submitted to the executor; each task and its Future are recorded in paired
 * maps, keyed by game id or, for listings, by a fresh key. cancelPackageRequest walks those maps
 * to cancel pending work. Package info, extra data and game config are read from, or written to,
 * files under the game's folder.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameConfigV2;
import com.cocos.game.CocosGamePackageManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimePackageManager implements CocosGamePackageManager {
    public final CacheStorage downloader;
    public final ExecutorService executor;
    public final File packageRoot;
    /**
     * Handler bound to the main looper, handed to every task.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A WeakHashMap drops an entry once its String key is no longer strongly reachable, so each
     * map tracks only requests whose key is still referenced; every task also receives its pair of
     * maps.
     */
    public final WeakHashMap<String, Future<?>> installFutures = new WeakHashMap<>();
    public final WeakHashMap<String, PackageInstallTask> installTasks = new WeakHashMap<>();
    public final WeakHashMap<String, Future<?>> removeFutures = new WeakHashMap<>();
    public final WeakHashMap<String, PackageRemoveTask> removeTasks = new WeakHashMap<>();
    public final WeakHashMap<String, Future<?>> listFutures = new WeakHashMap<>();
    public final WeakHashMap<String, PackageListTask> listTasks = new WeakHashMap<>();

    public RuntimePackageManager(CacheStorage downloader, ExecutorService executor, File packageRoot) {
        this.downloader = downloader;
        this.executor = executor;
        this.packageRoot = packageRoot;
    }

    @Override
    public void downloadPackage(@NonNull Bundle info, @NonNull PackageDownloadListener listener) {
        // ensure url
        String url = info.getString("rt_package_url", null);
        // Without a URL the failure is reported at once, in this call, and nothing is downloaded.
        // A missing hash is passed on as null.
        if (url == null) {
            listener.onDownloadFailure(new Throwable("can't find url"));
            return;
        }

        String hash = info.getString("rt_package_hash", null);
        // The fixed tag lets cancelPackageRequest stop every package download at once.
        downloader.download("runtime_manager_package", url, hash, null, new DownloadListenerAdapter(listener));
    }

    @Override
    public void installPackage(@NonNull Bundle info, @NonNull PackageInstallListener listener) {
        // A missing id or version defaults to an empty string. The content folder is
        // root/id/version, and a failure to create it is only logged.
        String id = info.getString("rt_package_game_id", "");
        String version = info.getString("rt_package_version", "");
        File package_path = new File(getPackageDir(id), version);
        try {
            RuntimeUtils.ensureWritableDir(package_path);
        } catch (Exception e) {
            Log.e("runtime_manager_package", e.toString());
        }
        // Both paths are written into the caller's Bundle, which the install task then receives.
        info.putString("rt_package_content_path", package_path.getAbsolutePath());
        info.putString("rt_package_detail_path", getDetailPath(id));

        if (!TextUtils.isEmpty(info.getString("rt_package_subpackage_root"))) {
            // A non-empty subpackage root switches the install into merge mode.
            info.putBoolean("rt_package_merge", true);
        }

        PackageInstallTask task = new PackageInstallTask(mainHandler, installFutures, installTasks, info, listener);
        // The task is stored before its Future, so the cancel loop can look it up by key. A repeat
        // request for the same id replaces both earlier entries.
        installTasks.put(id, task);
        installFutures.put(id, executor.submit(task));
    }

    @Override
    public void removePackage(@NonNull String id, @NonNull PackageRemoveListener listener) {
        File path = new File(packageRoot, id);
        PackageRemoveTask task = new PackageRemoveTask(mainHandler, removeFutures, removeTasks, id, path, listener);
        removeTasks.put(id, task);
        removeFutures.put(id, executor.submit(task));
    }

    @Override
    public void listPackage(@NonNull PackageListListener listener) {
        // Listings have no id, so each call takes its own key from the nanosecond clock.
        String key = System.nanoTime() + "";
        PackageListTask task = new PackageListTask(this, mainHandler, listFutures, listTasks, key, packageRoot, listener);
        listTasks.put(key, task);
        listFutures.put(key, executor.submit(task));
    }

    @Override
    public void cancelPackageRequest() {
        // Aborts every download started by downloadPackage through their shared tag.
        downloader.client.cancelByTag("runtime_manager_package", true);

        for (Map.Entry<String, Future<?>> entry : installFutures.entrySet()) {
            // cancel returns false for work that already finished or was cancelled. A listener is
            // told of the cancellation only when the task's started flag, or its running flag for
            // listings, is still false.
            if (entry.getValue().cancel(true)) {
                String key = entry.getKey();
                PackageInstallTask task = installTasks.get(key);
                if (task != null && !task.started) {
                    task.installListener.onInstallFailure(new Throwable("installation cancelled"));
                }
            }
        }
        // Clearing after the loop drops every record, including futures whose cancel returned
        // false.
        installFutures.clear();
        installTasks.clear();

        for (Map.Entry<String, Future<?>> entry : removeFutures.entrySet()) {
            if (entry.getValue().cancel(true)) {
                String key = entry.getKey();
                PackageRemoveTask task = removeTasks.get(key);
                if (task != null && !task.started) {
                    task.removeListener.onRemoveFailure(new Throwable("removing cancelled"));
                }
            }
        }
        removeFutures.clear();
        removeTasks.clear();

        for (Map.Entry<String, Future<?>> entry : listFutures.entrySet()) {
            if (entry.getValue().cancel(true)) {
                String key = entry.getKey();
                PackageListTask task = listTasks.get(key);
                if (task != null && !task.running) {
                    task.listener.onListFailure(new Throwable("listing cancelled"));
                }
            }
        }
        listFutures.clear();
        listTasks.clear();
    }

    @Override
    public Bundle getPackageInfo(@NonNull String id) {
        String detailPath = getDetailPath(id);
        // detail.json must parse as a JSON object with string fields rt_package_version and
        // rt_package_game_id; otherwise null is returned.
        JSONObject info = RuntimeUtils.readJsonFromPath(detailPath);
        if (info == null) return null;

        String contentPath = null;
        JSONObject detail = RuntimeUtils.readJsonFromPath(getDetailPath(id));
        if (detail != null) {
            String version;
            try {
                version = detail.getString("rt_package_version");
            } catch (JSONException e) {
                version = null;
            }
            if (version != null) {
                // Creates the version folder if missing: id "g1" with version "1.2" gives
                // root/g1/1.2.
                File package_path = new File(getPackageDir(id), version);
                try {
                    RuntimeUtils.ensureWritableDir(package_path);
                } catch (Exception e) {
                    Log.e("runtime_manager_package", e.toString());
                }
                contentPath = package_path.getAbsolutePath();
            }
        }
        if (contentPath == null) return null;

        String version, gameId;
        String extra;
        try {
            version = info.getString("rt_package_version");
        } catch (JSONException e) {
            return null;
        }
        try {
            gameId = info.getString("rt_package_game_id");
        } catch (JSONException e) {
            return null;
        }
        try {
            extra = info.getString("rt_package_extra");
        } catch (JSONException e) {
            extra = null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("rt_package_content_path", contentPath);
        bundle.putString("rt_package_detail_path", detailPath);
        bundle.putString("rt_package_version", version);
        bundle.putString("rt_package_game_id", gameId);
        // rt_package_extra is optional and is copied only when present.
        if (extra != null) bundle.putString("rt_package_extra", extra);
        return bundle;
    }

    @Override
    public boolean setPackageInfo(@NonNull String id, @NonNull Bundle info) {
        String extra = info.getString("rt_package_extra");
        // Only rt_package_extra is stored. A Bundle without it, or an unreadable detail.json,
        // returns false without writing anything.
        if (extra == null) return false;
        File detail = new File(getDetailPath(id));
        JSONObject object = RuntimeUtils.readJsonFromFile(detail);
        if (object == null) return false;

        try {
            object.put("rt_package_extra", extra);
            // The result reports whether the rewritten JSON was written to the file.
            return RuntimeUtils.writeStringToFile(detail, object.toString());
        } catch (JSONException e) {
            String msg = e.getMessage();
            Log.e("runtime_manager_package", msg == null ? "unknown error" : msg);
        }

        return false;
    }

    @Override
    public CocosGameConfigV2 getGameConfig(@NonNull String id) {
        Bundle info = getPackageInfo(id);
        if (info == null) return null;
        String version = info.getString("rt_package_version");
        File package_path = new File(getPackageDir(id), version);
        File game_config = new File(package_path, "game.config.json");
        // A package without game.config.json gets a default config, while a config that fails to
        // load yields null.
        if (!game_config.exists()) return new GameConfigJson();
        try {
            return new GameConfigJson(game_config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final String getDetailPath(String id) {
        return new File(getPackageDir(id), "detail.json").getAbsolutePath();
    }

    /**
     * Creates root/id if needed, but returns the path even when that fails and only logs the
     * error.
     */
    public final File getPackageDir(String id) {
        File path = new File(packageRoot, id);
        try {
            RuntimeUtils.ensureWritableDir(path);
        } catch (Exception e) {
            Log.e("runtime_manager_package", e.toString());
        }
        return path;
    }
}
