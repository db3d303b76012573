/*
 * Carries one progress float from the installer to its listener as a Runnable, so whoever posts it
 * chooses the thread the listener hears it on.
 */
package app.download;

/**
 * Forwards one install progress value to the installer's listener on the thread that runs it.
 */
public class InstallProgressTask implements Runnable {

    public final CoreInstaller installer;
    public final float progress;

    public InstallProgressTask(CoreInstaller installer, float progress) {
        this.installer = installer;
        this.progress = progress;
    }

    @Override
    public void run() {
        installer.listener.onInstallProgress(progress);
    }
}
