/*
 * When run, calls UserRemoveTask.removeFuture for the owner's own entry first, and only then
 * passes the error to the owner's listener.
 */
package app.download;

public class DownloadFailureTask2 implements Runnable {
    public final UserRemoveTask owner;
    public final Throwable error;

    public DownloadFailureTask2(UserRemoveTask owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        UserRemoveTask.removeFuture(owner, owner.self);
        owner.listener.onFailure(error);
    }
}
