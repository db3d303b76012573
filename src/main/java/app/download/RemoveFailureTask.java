/*
 * Runnable that hands error to the remove task's listener as onRemoveFailure.
 */
package app.download;

public class RemoveFailureTask implements Runnable {
    public final CoreRemoveTask task;

    public final Throwable error;

    public RemoveFailureTask(CoreRemoveTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        task.listener.onRemoveFailure(error);
    }
}
