/*
 * Runnable that, when run, reports install success to the listener held by the given installer.
 */
package app.download;

public class InstallSuccessTask implements Runnable {
    public final CoreInstaller installer;

    public InstallSuccessTask(CoreInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void run() {
        this.installer.listener.onInstallSuccess();
    }
}
