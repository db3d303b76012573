/*
 * Runnable that calls onInstallStart on the installer's listener when run, so the call can be
 * posted to a handler.
 */
package app.download;

public class InstallStartNotifier implements Runnable {

    public final CoreInstaller installer;

    public InstallStartNotifier(CoreInstaller installer) {
        this.installer = installer;
    }

    @Override
    public void run() {
        installer.listener.onInstallStart();
    }
}
