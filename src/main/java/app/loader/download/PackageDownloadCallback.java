/*
 * Connects FileDownloadCallback to a PackageDownloadHandler. Progress and failures pass through,
 * and a finished download reports the saved file's absolute path; unlike the core path, nothing is
 * extracted.
 */
package app.loader.download;

/**
 * Downloads a game package to dir/fileName.
 */
public class PackageDownloadCallback extends FileDownloadCallback {
    public final PackageDownloader downloader;
    public final PackageDownloadHandler handler;

    public PackageDownloadCallback(PackageDownloader downloader, PackageDownloadHandler handler, String dir, String fileName) {
        super(dir, fileName);
        this.downloader = downloader;
        this.handler = handler;
    }

    @Override
    public void onDownloadProgress(long written, long total) {
        handler.onDownloadProgress(written, total);
    }

    @Override
    public void onDownloaded(String url, long size) {
        // The url and size are ignored; the listener gets only the path.
        handler.onDownloadSuccess(file.getAbsolutePath());
    }

    @Override
    public void onDownloadFailure(Throwable exception) {
        handler.onDownloadFailure(exception);
    }
}
