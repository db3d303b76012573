/*
 * Carries one progress value from the unzip thread to the install listener; InstallCallback posts
 * it on the task's handler.
 */
package app.download;

public class ProgressNotifier implements Runnable {
    public final InstallCallback callback;
    public final float progress;


    public ProgressNotifier(InstallCallback callback, float progress) {
        this.callback = callback;
        this.progress = progress;
    }


    @Override
    public void run() {
        this.callback.task.installListener.onInstallProgress(this.progress);
    }
}
