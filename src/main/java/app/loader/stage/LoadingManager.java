/*
 * Chains the loading stages for one game. load stores the game and params, tells the listener
 * loading has started and starts the core loader. The shared StageCallback starts the package
 * loader when the core stage completes, and reports overall completion after any other stage. A
 * failure is reported for its stage, and the chain stops there. destroy releases both loaders,
 * then tells the listener.
 */
package app.loader.stage;

import android.content.Context;
import android.os.Bundle;

import app.loader.download.DownloaderFactory;
import tech.sud.mgp.core.GameInfo;

/**
 * The start of loading: runs CoreLoader, then PackageLoader, for one game, and reports to its
 * LoadingListener.
 */
public class LoadingManager {
    public final Context context;
    public final LoadingListener loadingListener;
    public final DownloaderFactory factory;
    public final Loader coreLoader;
    public final Loader packageLoader;
    public GameInfo gameInfo;
    public Bundle params;

    public LoadingManager(Context context, LoadingListener loadingListener) {
        this.context = context;
        this.loadingListener = loadingListener;
        this.factory = new DownloaderFactory(context);
        // One callback instance serves both loaders, so it tells the stages apart by the LoadStage
        // passed in.
        StageCallback callback = new StageCallback();
        this.coreLoader = new CoreLoader(context, factory, callback);
        this.packageLoader = new PackageLoader(context, factory, callback);
    }

    public void load(GameInfo gameInfo, Bundle params) {
        // Kept in fields so the package stage can start later with the same game and params.
        this.gameInfo = gameInfo;
        this.params = params;
        loadingListener.onLoadingStart();
        coreLoader.load(gameInfo, params);
    }

    public void destroy() {
        coreLoader.release();
        packageLoader.release();
        loadingListener.onLoadingDestroy();
    }

    public class StageCallback implements Loader.Callback {
        public final LoadingManager manager = LoadingManager.this;

        /**
         * The stage is complete: the next one starts, or loading is complete.
         */
        public void onLoad(LoadStage stage) {
            loadingListener.onStageComplete(stage);
            if (stage == LoadStage.LoadCore) {
                packageLoader.load(gameInfo, params);
            } else {
                loadingListener.onLoadingComplete();
            }
        }

        public void onLoad(LoadStage stage, int code, String message) {
            // The message and code are folded into one Exception text, e.g. "timeout (3)", and no
            // later stage is started.
            loadingListener.onStageFailure(stage, new Exception(message + " (" + code + ")"));
        }

        public void onStatus(String message) {
            loadingListener.onStatus(message);
        }
    }

    public interface LoadingListener {
        void onLoadingStart();

        void onStatusChanged(String key, String status);

        void onStatus(String message);

        void onStageProgress(LoadStage stage, long current, long total);

        void onStageComplete(LoadStage stage);

        void onStageFailure(LoadStage stage, Throwable exception);

        void onLoadingComplete();

        void onLoadingDestroy();
    }
}
