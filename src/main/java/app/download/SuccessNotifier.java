/*
 * Posted after an install's detail file is written; it drops the game id from the task's shared
 * maps before telling the listener of success.
 */
package app.download;

public class SuccessNotifier implements Runnable {
    public final InstallCallback callback;

    public SuccessNotifier(InstallCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.task.futures.remove(this.callback.task.gameId);
        this.callback.task.tasks.remove(this.callback.task.gameId);
        this.callback.task.installListener.onInstallSuccess();
    }
}
