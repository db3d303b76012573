package app.download;

import java.io.File;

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
}
