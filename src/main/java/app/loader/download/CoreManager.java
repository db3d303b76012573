/*
 * Fixes the core's locations for one Context: "ert_game_core" under the files directory for the
 * install, "ert_game_core_temp" under the cache directory for downloads, and the private
 * "ert_game_core" preferences. It also owns the single CoreDownloader and declares the callback
 * and listener interfaces the loading stages use.
 */
package app.loader.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the script engine core is downloaded and installed, and the record of what is installed
 * (under "ert_game_core_info" in storage.preferences).
 */
public class CoreManager {
    /**
     * CoreDownloadCallback logs under this tag.
     */
    public static final String TAG = "SudMGP " + CoreManager.class.getSimpleName();

    public final String coreDir;
    public final String tempDir;
    public final Storage storage;
    /**
     * One downloader per manager, so every core download through it shares the same call slot.
     */
    public final CoreDownloader httpDownloader = new CoreDownloader();

    public CoreManager(Context context) {
        this.coreDir = new File(context.getFilesDir(), "ert_game_core").getAbsolutePath();
        this.tempDir = new File(context.getCacheDir(), "ert_game_core_temp").getAbsolutePath();
        this.storage = new Storage(context.getSharedPreferences("ert_game_core", Context.MODE_PRIVATE));
    }

    /**
     * True when dir holds a file of that name and exactly that size.
     */
    public boolean isFileValid(String dir, String name, long size) {
        File file = new File(dir, name);
        // isFile is false for a directory or a missing path, so both fail. Size 0 matches only an
        // existing empty file.
        return file.isFile() && file.length() == size;
    }

    public static class Storage {
        public final SharedPreferences preferences;

        public Storage(SharedPreferences preferences) {
            this.preferences = preferences;
        }
    }

    public interface CheckCallback {
        void onResult(boolean isInstalled, String etCorePath);
    }

    public interface DownloadListener {
        void onDownloadInfo(long fileSize);

        void onDownloadStart();

        void onDownloadProgress(long writedSize, long totalSize);

        void onSuccess(String etCorePath, long writedSize, long totalSize);

        void onDownloadFailure(Throwable exception);
    }

    public interface InstallListener {
    }
}
