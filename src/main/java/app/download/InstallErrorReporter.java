/*
 * Reports a failed package install on whatever thread runs it. It drops the task's future and task
 * entries keyed by game id, then passes the stored error to the task's install listener.
 */
package app.download;

public class InstallErrorReporter implements Runnable {
    public final PackageInstallTask task;
    public final Throwable error;

    public InstallErrorReporter(PackageInstallTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // As in SuccessNotifier, the task's entries are removed by game id before the listener is
        // told.
        this.task.futures.remove(this.task.gameId);
        this.task.tasks.remove(this.task.gameId);
        this.task.installListener.onInstallFailure(this.error);
    }
}
