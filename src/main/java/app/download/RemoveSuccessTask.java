/*
 * Runnable that reports a finished core removal to the task's listener.
 */
package app.download;

public class RemoveSuccessTask implements Runnable {
    public final CoreRemoveTask task;

    public RemoveSuccessTask(CoreRemoveTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onRemoveSuccess();
    }
}
