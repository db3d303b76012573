/*
 * Runnable that passes a stored error to the installer's listener through onInstallFailure, so the
 * report can be posted to another thread.
 */
package app.download;

public class InstallFailureNotifier implements Runnable {

    public final CoreInstaller installer;
    public final Throwable error;

    public InstallFailureNotifier(CoreInstaller installer, Throwable error) {
        this.installer = installer;
        this.error = error;
    }

    @Override
    public void run() {
        installer.listener.onInstallFailure(error);
    }
}
