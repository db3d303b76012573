/*
 * Adapts an okhttp Callback into a file download. onResponse streams the body into file in 8 KB
 * chunks, reporting the running byte count after each chunk, then calls onDownloaded with the
 * request url and the bytes written. A failing status, a missing body or any IOException,
 * including one thrown by onDownloaded, goes through onFailure, which drops it if the call was
 * cancelled.
 */
package app.loader.download;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes a response body to a file under dir, reporting progress. A cancelled call reports
 * nothing.
 */
public abstract class FileDownloadCallback implements Callback {
    public final File file;

    public FileDownloadCallback(String dir, String fileName) {
        this.file = new File(dir, fileName);
    }

    public abstract void onDownloadProgress(long written, long total);

    /**
     * Called on the download thread once the whole body is in file.
     */
    public abstract void onDownloaded(String url, long size) throws IOException;

    public abstract void onDownloadFailure(Throwable exception);

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        if (!call.isCanceled()) {
            onDownloadFailure(e);
        }
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            // okhttp gives -1 when the length is unknown, so total may be -1 in progress reports.
            long total = body.contentLength();
            long written = 0;
            // FileOutputStream truncates any earlier file of the same name.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    written += len;
                    onDownloadProgress(written, total);
                }
            }
            // Passes written rather than total, so the size is the number of bytes actually saved.
            onDownloaded(response.request().url().toString(), written);
        } catch (IOException e) {
            onFailure(call, e);
        }
    }
}
