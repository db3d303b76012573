/*
 * When run, hands a listing error to onListFailure on the owner's listener, so the report can be
 * posted to a handler.
 */
package app.download;

public class ListFailureTask implements Runnable {
    public final PluginScanner2 owner;
    public final Throwable error;

    public ListFailureTask(PluginScanner2 owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        owner.listener.onListFailure(error);
    }
}
