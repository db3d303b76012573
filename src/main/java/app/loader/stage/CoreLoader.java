/*
 * Runs the core stage of game loading. It reads the core settings from AppState.config, then uses
 * a stored JSON record and the file sizes on disk to decide whether a matching core is already
 * installed; if not, it downloads the archive that fits the device's CPU ABI. Both paths end in
 * downloadCore, which either records the core path on the GameInfo or starts an OkHttp call whose
 * events come back through downloadListener. Every outcome is reported by casting callback to
 * LoadingManager.StageCallback and calling onLoad or onStatus. The canceled flag is shared by
 * load, release and the listener, so results that arrive after release are dropped.
 */
package app.loader.stage;

import app.download.RuntimeUtils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.loader.download.CoreDownloadCallback;
import app.loader.download.CoreDownloadHandler;
import app.loader.download.CoreDownloader;
import app.loader.download.CoreInfo;
import app.loader.download.CoreManager;
import app.loader.download.DownloaderFactory;

import b.a.a.logging.LogHelper;
import b.a.a.models.AppConfig;
import b.a.a.state.AppState;

import com.sud.mgp.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import tech.sud.mgp.core.GameInfo;

public class CoreLoader implements Loader {
    public static final String TAG = "SudMGP " + CoreLoader.class.getSimpleName();

    public final Context context;
    public final CoreManager downloader;
    public final Callback callback;
    /**
     * The GameInfo of the current load; downloadCore and the listener write etCorePath into it.
     */
    public GameInfo gameInfo;
    /**
     * Set by release and cleared at the start of each load, so one instance can be loaded again;
     * downloadCore and the listener methods check it before reporting anything.
     */
    public boolean canceled = false;

    public CoreLoader(Context context, DownloaderFactory factory, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.downloader = factory.getCoreManager();
    }

    @Override
    public void load(GameInfo gameInfo, Bundle params) {
        canceled = false;
        this.gameInfo = gameInfo;
        // A null Bundle ends the stage with code 0 and a message before any config is read, while
        // missing config values end it with -1.
        if (params == null) {
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadCore, 0, "Bundle params cannot be null");
            return;
        }
        AppConfig config = AppState.config;
        AppConfig.DetailInfo resInfo = null;
        if (config != null && config.section != null) {
            resInfo = config.section.meta;
        }
        // The && chain short-circuits, so once resInfo is null the field reads below are never
        // reached. The arm64-v8a URL is required even on other CPUs because downloadCore falls
        // back to it when no ABI-specific URL matches.
        boolean hasValue = true;
        hasValue = hasValue && resInfo != null;
        hasValue = hasValue && resInfo.urlArm64V8a != null && !resInfo.urlArm64V8a.isEmpty();
        hasValue = hasValue && resInfo.version != null && !resInfo.version.isEmpty();
        hasValue = hasValue && resInfo.key != null && !resInfo.key.isEmpty();
        if (!hasValue) {
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadCore, -1, "sdkEtCfg url_arm64_v8a version key cannot be empty");
            return;
        }
        final AppConfig.DetailInfo coreConfig = resInfo;
        String version = coreConfig.version;
        // This local name hides the callback field, so onResult goes into downloadCore and not to
        // the loading manager; being a lambda it is never null, so the block below always runs.
        CoreManager.CheckCallback callback = (isInstalled, etCorePath) -> downloadCore(coreConfig, isInstalled, etCorePath);
        if (callback != null) {
            // The core counts as installed only if the stored core info matches the version and both files are intact
            String coreInfoJson = downloader.storage.preferences.getString("ert_game_core_info", "");
            CoreInfo coreInfo;
            // A missing or empty record, or JSON lacking any of the six keys (getString and getInt
            // throw JSONException), leaves coreInfo null and so counts as not installed.
            if (coreInfoJson != null && !coreInfoJson.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(coreInfoJson);
                    coreInfo = new CoreInfo();
                    coreInfo.version = object.getString("version");
                    coreInfo.url = object.getString("url");
                    coreInfo.fNameMd5 = object.getString("fNameMd5");
                    coreInfo.fTotalSize = object.getInt("fTotalSize");
                    coreInfo.fTotalSizeEgretDexJar = object.getInt("fTotalSizeEgretDexJar");
                    coreInfo.fTotalSizeLibEgretSo = object.getInt("fTotalSizeLibEgretSo");
                } catch (JSONException e) {
                    coreInfo = null;
                }
            } else {
                coreInfo = null;
            }
            if (coreInfo != null) {
                LogHelper.debug(CoreManager.TAG, "isCoreInstalled gameCoreInfo != null");
                // Versions must match exactly; a stored version that differs from the config
                // version skips the size checks and falls through to deleting the core directory.
                if (version != null && !version.isEmpty() && coreInfo.version != null && coreInfo.version.equals(version)) {
                    boolean isOk1 = downloader.isFileValid(downloader.coreDir, "egret-dex.jar", coreInfo.fTotalSizeEgretDexJar);
                    boolean isOk2 = downloader.isFileValid(downloader.coreDir, "libegret.so", coreInfo.fTotalSizeLibEgretSo);
                    LogHelper.debug(CoreManager.TAG, "isCoreInstalled isOK1=" + isOk1 + "  isOk2=" + isOk2);
                    if (isOk1 && isOk2) {
                        callback.onResult(true, downloader.coreDir);
                        return;
                    }
                }
            }
            // Any failed check wipes coreDir so that a later download starts from an empty
            // directory, and then reports not installed with an empty path.
            RuntimeUtils.deleteFile(downloader.coreDir);
            callback.onResult(false, "");
        }
    }

    @Override
    public void release() {
        canceled = true;
    }

    /**
     * Receives the result of the install check. When the core is present it stores the path and
     * completes the stage; otherwise it picks a URL and starts the download.
     */
    private void downloadCore(AppConfig.DetailInfo resInfo, boolean isInstalled, String etCorePath) {
        LogHelper.debug(TAG, "isCoreInstalled isInstalled=" + isInstalled);
        // Returns without reporting if release was called while the check ran.
        if (canceled) return;

        if (isInstalled) {
            gameInfo.etCorePath = etCorePath;
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadCore);
        } else {
            String downloadUrl = null;
            // The URL is chosen by Build.CPU_ABI, then by Build.CPU_ABI2, then by arm64-v8a. For
            // example, a device with CPU_ABI x86 and no urlX86 in the config, but with CPU_ABI2
            // armeabi-v7a and urlArmeabiV7a set, downloads the armeabi-v7a archive.
            String supportedCPU = Build.CPU_ABI;

            if (supportedCPU.equals("armeabi-v7a")) {
                downloadUrl = resInfo.urlArmeabiV7a;
            } else if (supportedCPU.equals("arm64-v8a")) {
                downloadUrl = resInfo.urlArm64V8a;
            } else if (supportedCPU.equals("x86")) {
                downloadUrl = resInfo.urlX86;
            } else if (supportedCPU.equals("x86_64")) {
                downloadUrl = resInfo.urlX86_64;
            }
            if (downloadUrl == null) {
                supportedCPU = Build.CPU_ABI2;
                if (supportedCPU.equals("armeabi-v7a")) {
                    downloadUrl = resInfo.urlArmeabiV7a;
                } else if (supportedCPU.equals("arm64-v8a")) {
                    downloadUrl = resInfo.urlArm64V8a;
                } else if (supportedCPU.equals("x86")) {
                    downloadUrl = resInfo.urlX86;
                } else if (supportedCPU.equals("x86_64")) {
                    downloadUrl = resInfo.urlX86_64;
                }
            }
            // This is the last resort, and its URL was checked non-empty in load, so downloadUrl
            // is never null after this point. supportedCPU is set to match because it is passed on
            // to CoreDownloadCallback.
            if (downloadUrl == null) {
                supportedCPU = "arm64-v8a";
                downloadUrl = resInfo.urlArm64V8a;
            }

            String version = resInfo.version;
            CoreManager.DownloadListener listener = this.downloadListener;
            // The archive name is the hash of the URL plus .zip; the CoreInfo carries the version
            // and that name to the handler.
            String fileName = RuntimeUtils.md5(downloadUrl) + ".zip";
            CoreInfo coreInfo = new CoreInfo();
            coreInfo.version = version;
            coreInfo.fNameMd5 = fileName;
            CoreDownloader httpDownloader = downloader.httpDownloader;
            String coreDir = downloader.coreDir;
            String tempDir = downloader.tempDir;
            CoreDownloadHandler handler = new CoreDownloadHandler(downloader, listener, coreInfo);
            // Only one core download runs per shared CoreDownloader: any earlier call is cancelled
            // and cleared before the new one is stored in httpDownloader.call.
            Call call = httpDownloader.call;
            if (call != null) {
                call.cancel();
                httpDownloader.call = null;
            }
            // The temp directory is removed and recreated empty before the request starts, and
            // coreDir is created if it is missing.
            RuntimeUtils.deleteFile(tempDir);
            RuntimeUtils.makeDirs(coreDir);
            RuntimeUtils.makeDirs(tempDir);
            // The handler is told of the start before the request is enqueued; OkHttp then runs
            // the request on its own thread and reports through CoreDownloadCallback.
            handler.onDownloadStart();
            (httpDownloader.call = new OkHttpClient().newCall(new Request.Builder().url(downloadUrl).build()))
                    .enqueue(new CoreDownloadCallback(httpDownloader, handler, tempDir, fileName, supportedCPU, coreDir));
        }
    }

    /**
     * Passed to CoreDownloadHandler in downloadCore, it turns download events into stage status,
     * progress and the final result; every method except onDownloadInfo returns early once
     * canceled is set.
     */
    public CoreManager.DownloadListener downloadListener = new CoreManager.DownloadListener() {
        @Override
        public void onDownloadInfo(long fileSize) {
            LogHelper.debug(TAG, "CoreDownloadListener.onDownloadInfo");
        }

        @Override
        public void onDownloadStart() {
            LogHelper.debug(TAG, "CoreDownloadListener.onDownloadStart");
            if (canceled) return;

            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_load_core_download_start));
        }

        @Override
        public void onDownloadProgress(long writedSize, long totalSize) {
            LogHelper.verbose(TAG, "CoreDownloadListener.onDownloadProgress " + writedSize + "/" + totalSize);
            if (canceled) return;
            // Progress goes straight to the manager's loadingListener, when one is set, as raw
            // byte counts for LoadStage.LoadCore.
            LoadingManager.LoadingListener loadingListener = ((LoadingManager.StageCallback) callback).manager.loadingListener;
            if (loadingListener != null) {
                loadingListener.onStageProgress(LoadStage.LoadCore, writedSize, totalSize);
            }
        }

        @Override
        public void onSuccess(String etCorePath, long writedSize, long totalSize) {
            LogHelper.verbose(TAG, "CoreDownloadListener.onSuccess");
            if (canceled) return;

            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_load_core_download_finish));

            // The reported core path is stored on the shared gameInfo before the stage completes.
            gameInfo.etCorePath = etCorePath;
            // The downloaded core needs no further install step; report it as installed right away
            LogHelper.verbose(TAG, "core install progress: " + 100.0F);
            LogHelper.debug(TAG, "core install success");
            // Checked again before completing the stage, so onLoad is only called while the loader
            // is not canceled.
            if (!canceled) {
                gameInfo.etCorePath = etCorePath;
                ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadCore);
            }
        }

        @Override
        public void onDownloadFailure(Throwable exception) {
            LogHelper.logger.log(Log.ERROR, TAG, "CoreDownloadListener.onFailure:", exception);
            // A failure sets the fail status and ends the stage with code -1 and the exception
            // text.
            if (canceled) return;

            ((LoadingManager.StageCallback) callback).onStatus(context.getString(R.string.fsm_mgp_game_loading_stage_load_core_download_fail));
            ((LoadingManager.StageCallback) callback).onLoad(LoadStage.LoadCore, -1, exception.toString());
        }
    };

    /**
     * Overrides nothing, so it relies only on what CoreManager.InstallListener itself defines.
     */
    public final CoreManager.InstallListener installListener = new CoreManager.InstallListener() {};
}
