/*
 * Runs the game-package stage. Unless the caller marks the game as already installed, it downloads
 * the package from the game's eUrl into the package manager's directory and reports the result
 * through LoadingManager.StageCallback. load builds the request and hands its events to
 * downloadListener through PackageDownloadHandler; the listener turns them into status strings,
 * progress and the final onLoad call. The GameInfo given to load is kept in a field and receives
 * etGamePath on success. There is no cancel flag, so events from a running download are still
 * reported after release.
 */
package app.loader.stage;

import app.download.RuntimeUtils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.loader.download.DownloaderFactory;
import app.loader.download.GamePackageInfo;
import app.loader.download.GamePackageManager;
import app.loader.download.PackageDownloadCallback;
import app.loader.download.PackageDownloadHandler;
import app.loader.download.PackageDownloader;

import b.a.a.logging.LogHelper;

import com.sud.mgp.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import tech.sud.mgp.core.GameInfo;

public class PackageLoader implements Loader {
    public static final String TAG = "SudMGP " + PackageLoader.class.getSimpleName();

    public final GamePackageManager packageDownloader;
    public GameInfo gameInfo;
    public Context context = null;
    public final Callback callback;

    public PackageLoader(Context context, DownloaderFactory factory, Callback callback) {
        this.context = context;
        this.packageDownloader = factory.getPackageManager();
        this.callback = callback;
    }

    @Override
    public void load(GameInfo gameInfo, Bundle params) {
        this.gameInfo = gameInfo;
        // If "_game_installed" is true, the download is skipped and the stage completes at once; a
        // null Bundle or a missing key means the package is downloaded.
        boolean shouldSkip = params != null && params.getBoolean("_game_installed");
        if (shouldSkip) {
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadPackage);
            return;
        }

        // 设置参数
        Bundle packageParams = new Bundle();
        packageParams.putString("ert_package_url", gameInfo.url);
        packageParams.putString("ert_package_hash", gameInfo.hash);

        // The download is keyed on eUrl, not on url: the request uses eUrl, and the file name is
        // its hash plus .rpk.
        long mgId = gameInfo.mgId;
        String eUrl = gameInfo.eUrl;
        String version = gameInfo.version;
        GamePackageManager.DownloadListener listener = downloadListener;
        String fileName = RuntimeUtils.md5(eUrl) + ".rpk";
        // The package record carries mgId, version and file name to the handler.
        GamePackageInfo packageInfo = new GamePackageInfo();
        packageInfo.mgId = mgId;
        packageInfo.version = version;
        packageInfo.fileName = fileName;
        LogHelper.debug(GamePackageManager.TAG, "downloadPackage");
        PackageDownloader httpDownloader = packageDownloader.httpDownloader;
        String packageDir = packageDownloader.packageDir;
        PackageDownloadHandler handler = new PackageDownloadHandler(packageDownloader, listener, packageInfo);
        // Any earlier call on the shared PackageDownloader is cancelled and cleared, so only the
        // new request stays in httpDownloader.call.
        Call call = httpDownloader.call;
        if (call != null) {
            call.cancel();
            httpDownloader.call = null;
        }
        // The package directory is created if it is missing, and the handler is told of the start
        // before OkHttp runs the request asynchronously.
        RuntimeUtils.makeDirs(packageDir);
        handler.onDownloadStart();
        (httpDownloader.call = new OkHttpClient().newCall(new Request.Builder().url(eUrl).build()))
                .enqueue(new PackageDownloadCallback(httpDownloader, handler, packageDir, fileName));
    }

    /**
     * Does nothing, so the listener below still reports a download that is in progress.
     */
    @Override
    public void release() {
    }

    // <editor-fold desc="Download">

    public final GamePackageManager.DownloadListener downloadListener = new GamePackageManager.DownloadListener() {
        // The total size is not used by this stage.
        @Override
        public void onDownloadInfo(long fileSize) {}

        @Override
        public void onDownloadStart() {
            LogHelper.debug(TAG, "PackageDownloadListener.onDownloadStart");
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_start));
        }

        @Override
        public void onDownloadProgress(long current, long total) {
            LogHelper.verbose(TAG, "PackageDownloadListener.onDownloadProgress " + current + "/" + total);
            // Raw byte counts go to the manager's loadingListener, when one is set, for
            // LoadStage.LoadPackage.
            LoadingManager.LoadingListener loadingListener = ((LoadingManager.StageCallback) callback).manager.loadingListener;
            if (loadingListener != null) {
                loadingListener.onStageProgress(LoadStage.LoadPackage, current, total);
            }
        }

        // On success the path is stored on gameInfo and the package arguments are built. The
        // install statuses are then emitted in order before the stage completes.
        @Override
        public void onDownloadSuccess(String etGamePath) {
            LogHelper.verbose(TAG, "PackageDownloadListener.onSuccess");
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_finish));

            gameInfo.etGamePath = etGamePath;
            createPkgArgs(gameInfo);
            // The downloaded package needs no further install step; report the install stages right away
            LogHelper.debug(TAG, "PackageInstallListener.onInstallStart");
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_start));
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_downloading));
            LogHelper.debug(TAG, "PackageInstallListener.onSuccess");
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_download_finish));
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadPackage);
        }

        // A failure sets the fail status and ends the stage with code -1 and the exception text.
        @Override
        public void onDownloadFailure(Throwable exception) {
            LogHelper.logger.log(Log.ERROR, TAG, "PackageDownloadListener.onFailure:", exception);
            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_fail));
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadPackage, -1, exception.toString());
        }
    };

    // </editor-fold>

    // <editor-fold desc="Install">

    private Bundle createPkgArgs(GameInfo gameInfo) {
        // Packs the downloaded path together with the game's hash, appID, version and name under
        // ert_package_* keys, with merge off and delete_cpk on.
        Bundle packageParams = new Bundle();
        packageParams.putString("ert_package_path", gameInfo.etGamePath);
        packageParams.putString("ert_package_hash", gameInfo.hash);
        packageParams.putString("ert_package_game_id", gameInfo.appID);
        packageParams.putString("ert_package_version", gameInfo.version);
        packageParams.putString("ert_package_extra", gameInfo.name);
        packageParams.putBoolean("ert_package_merge", false);
        packageParams.putBoolean("ert_package_delete_cpk", true);
        return packageParams;
    }

    /**
     * Overrides nothing, so it relies only on what GamePackageManager.InstallListener itself
     * defines.
     */
    public final GamePackageManager.InstallListener installListener = new GamePackageManager.InstallListener() {};

    // </editor-fold>
}
