/*
 * Runnable that hands a stored error to the onFailure callback of the owning CacheCleaner's
 * listener when run.
 */
package app.download;

public class FailureNotifier implements Runnable {

    public final CacheCleaner owner;
    public final Throwable error;

    public FailureNotifier(CacheCleaner owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        owner.listener.onFailure(error);
    }
}
