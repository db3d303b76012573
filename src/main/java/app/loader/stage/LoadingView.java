/*
 * Shows loading progress as a horizontal progress bar above a status line, driven by
 * LoadingManager.LoadingListener events. Status text is kept in loadingText, so a message that
 * arrives before createView is shown once the view is built. Widget updates are skipped while the
 * view does not exist.
 */
package app.loader.stage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import b.a.a.logging.LogHelper;

public class LoadingView implements LoadingManager.LoadingListener {
    public static final String TAG = "SudMGP " + LoadingView.class.getSimpleName();

    public String loadingText = "";
    public Bundle bundle = new Bundle();
    public Activity activity;
    public Listener listener;
    public LinearLayout view;
    public ProgressBar progressBar;
    public TextView statusText;

    public LoadingView(Activity activity) {
        this.activity = activity;
    }

    /**
     * A progress bar above the status text.
     */
    public View createView() {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The bar uses a 0 to 100 scale, matching the percentage computed in onStageProgress.
        progressBar.setMax(100);
        statusText = new TextView(activity);
        statusText.setText(loadingText);
        view.addView(progressBar);
        view.addView(statusText);
        return view;
    }

    @Override
    public void onLoadingComplete() {
        LogHelper.debug(TAG, "loading complete");
        if (view != null) {
            // Hides the view rather than removing it.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStatusChanged(String key, String status) {

    }

    @Override
    public void onStageComplete(LoadStage stage) {

    }

    @Override
    public void onStageProgress(LoadStage stage, long current, long total) {
        // Byte counts become a percentage in long arithmetic; for example, 512 of 2048 gives
        // 512*100/2048 = 25. A total of zero or less is ignored, which avoids division by zero.
        if (progressBar != null && total > 0) {
            progressBar.setProgress((int) (current * 100 / total));
        }
    }

    @Override
    public void onStatus(String message) {
        loadingText = message;
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    @Override
    public void onStageFailure(LoadStage stage, Throwable exception) {
        // Shown as the stage name followed by the message, for example "LoadCore: timeout".
        onStatus(stage + ": " + exception.getMessage());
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
