package app.download;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.InputMismatchException;

/**
 * File download handler that also carries the listener, key, expected md5 and final path of the
 * download.
 */
public class CachedFileResponseHandler extends FileDownloadResponseHandler {

    public CachedFileResponseHandler(File file, DownloadListener listener, String key, File cachedFile, String md5, String path) {
        super(file);
        this.listener = listener;
        this.key = key;
        this.cachedFile = cachedFile;
        this.md5 = md5;
        this.path = path;

    }

    public final DownloadListener listener;
    public final String key;
    public final String md5;
    public final String path;
    public final File cachedFile;

    @Override
    public void onStart() {
        listener.onStart(key);
    }

    @Override
    public void onProgress(long downloaded, long total) {
        listener.onProgress(key, downloaded, total);
    }

    @Override
    public void onRetry(int attempt) {
        listener.onCode(key, attempt);
    }

    @Override
    public void onFailure(int status, RequestHeader[] headers, byte[] body, Throwable error) {
        listener.onFailure(key, error);
    }

    /**
     * A file whose md5 differs from the one given is deleted and reported as an
     * InputMismatchException. Otherwise it is delivered as a cached file is.
     */
    @Override
    public void onSuccess(int status, RequestHeader[] headers, byte[] body) {
        if (!TextUtils.isEmpty(md5) && !md5.equals(Md5Utils.md5ForFile(file))) {
            RuntimeUtils.deleteRecursive(file);
            listener.onFailure(key, new InputMismatchException("md5 mismatch: " + file.getAbsolutePath()));
        } else {
            deliver(cachedFile, path, key, listener);
        }
    }

    /**
     * Reports cachedFile where it is when no path was given, else moves it to path: rename first;
     * if that fails, copy and then remove the cached copy so only one copy remains.
     */
    static void deliver(File cachedFile, String path, String key, DownloadListener listener) {
        if (path == null) {
            listener.onSuccess(key, cachedFile.getAbsolutePath());
        } else if (cachedFile.renameTo(new File(path))) {
            listener.onSuccess(key, path);
        } else if (RuntimeUtils.copyDirectory(cachedFile.getAbsolutePath(), path)) {
            RuntimeUtils.deleteRecursive(cachedFile);
            listener.onSuccess(key, path);
        } else {
            listener.onFailure(key, new IOException("io exception"));
        }
    }
}
