package app.loader.stage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import b.a.a.logging.LogHelper;

public class LoadingView implements LoadingManager.LoadingListener {
    public static final String TAG = "SudMGP " + LoadingView.class.getSimpleName();

    public String loadingText = "";
    public Bundle bundle = new Bundle();
    public Activity activity;
    public Listener listener;

    public LoadingView(Activity activity) {
        this.activity = activity;
    }

    public View createView() {
        return null;
    }

    @Override
    public void onLoadingComplete() {
        LogHelper.d(TAG, "loading complete");
    }

    @Override
    public void onStatusChanged(String key, String status) {

    }

    @Override
    public void onStageComplete(LoadStage stage) {

    }

    @Override
    public void onStageProgress(LoadStage stage, long current, long total) {

    }

    @Override
    public void onStatus(String message) {

    }

    @Override
    public void onStageFailure(LoadStage stage, Throwable exception) {

    }

    @Override
    public void onLoadingStart() {

    }

    @Override
    public void onLoadingDestroy() {

    }

    public interface Listener {

    }
}
