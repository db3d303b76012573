/*
 * A Runnable that installs one game package from its options bundle. It checks the required keys
 * and an optional MD5, may clear the content dir, then unzips with an InstallCallback that carries
 * the install through to the end. Every listener call is posted to the handler, so listeners run
 * on that thread rather than the worker thread. The futures and tasks maps are keyed by game id
 * and shared with the caller, and SuccessNotifier removes this game's entries on success.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePackageManager;

import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class PackageInstallTask implements Runnable {

    @NonNull
    public final Handler handler;
    @NonNull
    public final WeakHashMap<String, Future<?>> futures;
    @NonNull
    public final WeakHashMap<String, PackageInstallTask> tasks;

    // args
    @NonNull
    public final Bundle options;
    @NonNull
    public final CocosGamePackageManager.PackageInstallListener installListener;

    /**
     * Set at the very start of run, even when the arguments then fail validation.
     */
    public boolean started = false;
    /**
     * Empty until run reads rt_package_game_id, and null if that key is missing; SuccessNotifier
     * removes map entries under this value.
     */
    public String gameId = "";

    public PackageInstallTask(@NonNull Handler handler,
                       @NonNull WeakHashMap<String, Future<?>> futures,
                       @NonNull WeakHashMap<String, PackageInstallTask> tasks,
                       @NonNull Bundle options,
                       @NonNull CocosGamePackageManager.PackageInstallListener installListener) {
        this.handler = handler;
        this.futures = futures;
        this.tasks = tasks;
        this.options = options;
        this.installListener = installListener;
    }

    @Override
    public void run() {
        // start
        started = true;
        // Missing path keys default to empty strings rather than failing validation.
        final String contentPath = this.options.getString("rt_package_content_path", "");
        final String detailPath = this.options.getString("rt_package_detail_path", "");

        // args review
        final String gameID = this.gameId = this.options.getString("rt_package_game_id");
        if (gameID == null) {
            reportError(this, new IllegalArgumentException("can't find package id from rt_package_game_id"));
            return;
        }
        String packagePath = this.options.getString("rt_package_path");
        if (packagePath == null) {
            reportError(this, new IllegalArgumentException("can't find package path from" + "rt_package_path"));
            return;
        }
        final String version = this.options.getString("rt_package_version");
        if (version == null) {
            reportError(this, new IllegalArgumentException("can't find package version from " + "rt_package_version"));
            return;
        }
        final String md5 = this.options.getString("rt_package_hash");
        // An empty or missing hash skips the check; otherwise the package file's MD5 must equal it
        // exactly, letter case included.
        if (!TextUtils.isEmpty(md5)) {
            String currentMd5 = Md5Utils.md5ForPath(packagePath);
            if (!md5.equals(currentMd5)) {
                reportError(this, new Throwable("MD5 don't match"));
                return;
            }
        }
        final String extra = this.options.getString("rt_package_extra");
        final boolean merge = this.options.getBoolean("rt_package_merge", false);
        // deleteCpk defaults to true, so the package file is removed after success unless the
        // caller sets it to false.
        final boolean deleteCpk = this.options.getBoolean("rt_package_delete_cpk", true);
        final String subpackageRoot = this.options.getString("rt_package_subpackage_root");
        // A missing or empty subpackage root means a full install; any other value is treated as a
        // subpackage.
        final boolean rootEmpty = TextUtils.isEmpty(subpackageRoot);

        // clear install path
        if (rootEmpty && !merge) {
            RuntimeUtils.deleteDirContents(contentPath, null);
        }

        // install
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                installListener.onInstallStart();
            }
        });
        // merge becomes InstallCallback's merge flag, which decides whether a failure wipes the
        // content dir.
        ZipUtils.unzip(packagePath, contentPath, "", null, false, new InstallCallback(this, merge, contentPath, detailPath, rootEmpty, subpackageRoot, gameID, version, extra, deleteCpk, packagePath));
    }

    /**
     * Posts an InstallErrorReporter for the task on its handler; both this task and
     * InstallCallback report failures this way.
     */
    public static void reportError(PackageInstallTask task, Throwable throwable) {
        task.handler.post(new InstallErrorReporter(task, throwable));
    }
}
