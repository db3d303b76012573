/*
 * Holds a RequestTask weakly, so the per-tag list built in CacheStorage does not keep tasks alive.
 * releaseIfDone tells the pruning loop whether to drop the entry, and clears the reference when it
 * says yes.
 */
package app.download;

import java.lang.ref.WeakReference;

public class TaskRef {
    public final WeakReference<RequestTask> taskRef;

    public TaskRef(RequestTask task) {
        this.taskRef = new WeakReference<>(task);
    }

    public boolean releaseIfDone() {
        RequestTask task = taskRef.get();
        boolean isTaskDone = false;
        if (task == null || task.isDone()) {
            isTaskDone = true;
        }
        boolean isHandleDone = false;
        // Only a live, unfinished task reaches this check, which also releases a task that was
        // cancelled but is not yet done.
        if (!isTaskDone) {
            task = taskRef.get();
            if (task == null || task.isDone() || task.cancelled.get()) {
                isHandleDone = true;
            }
        }

        // released once the task is gone, done or cancelled
        boolean releaseTask = isTaskDone || isHandleDone;

        if (releaseTask) {
            taskRef.clear();
        }
        return releaseTask;
    }
}
