/*
 * Sets the package download directory to "ert_game_package" under the Context's files directory.
 * It also owns the single PackageDownloader and declares the listener that a package download
 * reports to.
 */
package app.loader.download;

import android.content.Context;

import java.io.File;

/**
 * Where game packages are downloaded.
 */
public class GamePackageManager {
    /**
     * Uses the same prefix as CoreManager.TAG.
     */
    public static final String TAG = "SudMGP " + GamePackageManager.class.getSimpleName();

    public final String packageDir;
    public final PackageDownloader httpDownloader = new PackageDownloader();

    public GamePackageManager(Context context) {
        this.packageDir = new File(context.getFilesDir(), "ert_game_package").getAbsolutePath();
    }

    /**
     * PackageDownloadHandler calls these on the main thread.
     */
    public interface DownloadListener {
        void onDownloadInfo(long fileSize);

        void onDownloadStart();

        void onDownloadProgress(long current, long total);

        void onDownloadSuccess(String etGamePath);

        void onDownloadFailure(Throwable exception);
    }

    public interface InstallListener {
    }
}
