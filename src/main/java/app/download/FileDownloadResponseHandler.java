/*
 * Downloads an HTTP response body into a file and can resume a partial download. A sidecar file
 * named after the target plus ".cfg" stores the ETag or Last-Modified value of the last full
 * response. addResumeHeaders reads it to request only the missing tail, and saveValidator records
 * the status code and stores a new validator on a full response. writeResponseBody streams the
 * body to disk and posts progress, and sendResponseMessage clears the sidecar and posts success or
 * failure. responseCode is set by saveValidator and read by the other three methods, so it must be
 * called after connecting and before the body is written.
 */
package app.download;

import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public abstract class FileDownloadResponseHandler extends ResponseHandler {
    public File file;

    /**
     * The sidecar holding the validator. When it exists next to the target file, the target is
     * treated as a partial download that can be resumed. For example, /data/a.zip gets
     * /data/a.zip.cfg.
     */
    public File cfgFile;

    /**
     * Bytes already on disk from an earlier attempt plus bytes written in this one. It is used
     * both as the Range offset and as the base for progress.
     */
    public long downloadedBytes = 0;

    public int responseCode;

    public String responseMessage;

    public FileDownloadResponseHandler(@NonNull File file) {
        this.file = file;
        this.cfgFile = new File(this.file.getParentFile(), this.file.getName() + ".cfg");
    }

    public void addResumeHeaders(HttpRequest request) {
        // responseCode still holds the status from the previous attempt, or 0 before any attempt.
        // After a 416 the resume headers are dropped, so the retry fetches the whole file.
        if (responseCode != 416) {
            if (this.file.exists() && this.cfgFile.exists()) {
                try (FileReader cfgReader = new FileReader(cfgFile);
                     BufferedReader bufferedReader = new BufferedReader(cfgReader);) {
                    // Only the first line of the sidecar is used. With If-Range, the server sends
                    // the whole body (200) when the validator no longer matches, and otherwise
                    // sends a 206 with the tail. For example, 1000 bytes on disk give "Range:
                    // bytes=1000-".
                    String etag = bufferedReader.readLine();
                    if (etag != null) {
                        request.setHeader("If-Range", etag);
                        downloadedBytes = this.file.length();
                        request.setHeader("Range", "bytes=" + downloadedBytes + "-");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // range not satisfiable: request the whole file again
            request.removeHeader("If-Range");
            request.removeHeader("Range");
        }
    }


    public void saveValidator(
            PackageTag currentPackage,
            HttpURLConnection connection) {
        try {
            // If getResponseCode throws, responseCode keeps its earlier value.
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A 206 keeps the offset set by addResumeHeaders and keeps the existing sidecar.
        if (responseCode != 200 && responseCode != 203) {
            return;
        }
        // A full response replaces the file from its start, because writeResponseBody opens it
        // without append unless the status is 206.
        downloadedBytes = 0;

        // ETag is preferred, and Last-Modified is used as the fallback. Both are values that
        // If-Range accepts.
        String etag = connection.getHeaderField("ETag");
        if (etag == null) {
            etag = connection.getHeaderField("Last-Modified");
        }

        if (etag != null) {
            try (FileWriter cfgWriter = new FileWriter(this.cfgFile)) {
                cfgWriter.write(etag);
                cfgWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void writeResponseBody(HttpURLConnection connection) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        responseMessage = connection.getResponseMessage();
        // Any status other than 200, 203 or 206 is raised as an UnknownHostException carrying the
        // server's reason phrase.
        if (responseCode != 200 && responseCode != 203 && responseCode != 206) {
            throw new UnknownHostException(responseMessage);
        }

        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = connection.getInputStream();
            // This is the total expected size of the whole file. For example, 1000 bytes on disk
            // plus a 206 with Content-Length 4000 gives 5000.
            long contentLength = connection.getContentLength() + this.downloadedBytes;
            // 206 means a partial response, so append to the existing file
            fos = new FileOutputStream(file, responseCode == 206);
            final byte[] tmp = new byte[4096];
            for (int len; (len = inputStream.read(tmp)) != -1; ) {
                boolean cancelled;
                // The cancelled flag is read under this object's monitor so that a cancel made
                // from another thread is seen.
                synchronized (this) {
                    cancelled = this.cancelled;
                }
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    break;
                }
                fos.write(tmp, 0, len);
                this.downloadedBytes += len;
                // Progress is posted as int values, so counts above Integer.MAX_VALUE wrap when
                // cast.
                int downloaded = (int) this.downloadedBytes;
                int total = (int) contentLength;
                // The flag is checked again after the write, so no progress message is posted once
                // a cancel has landed.
                synchronized (this) {
                    cancelled = this.cancelled;
                }
                if (!cancelled) {
                    sendMessage(Message.obtain(handler, PROGRESS, new Object[]{downloaded, total}));
                }
            }
            fos.flush();
            boolean cancelled;
            synchronized (this) {
                cancelled = this.cancelled;
            }
            // A cancel is turned into an IOException so the caller does not treat the partial file
            // as complete. An interrupt alone returns normally, and sendResponseMessage then
            // returns early.
            if (cancelled) {
                throw new IOException("Abort FileAsyncHttpResponseHandler");
            }
        } finally {
            // Both streams are closed even when reading or writing throws.
            closeQuietly(fos);
            closeQuietly(inputStream);
        }
    }

    @Override
    public void sendResponseMessage(PackageTag tag, HttpURLConnection connection) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (responseCode == 200 || responseCode == 203 || responseCode == 206) {
            // The file is complete, so the sidecar is removed to stop the next attempt from
            // resuming. delete also returns false when no sidecar was ever written, for example
            // when the server sent neither header.
            if (!this.cfgFile.delete()) {
                Log.w("rt_file_http_response", "download config file delete failed");
            }
            int statusCode = this.responseCode;
            RequestHeader[] headers = BasicHeader.parseHeaders(connection);
            boolean cancelled;
            synchronized (this) {
                cancelled = this.cancelled;
            }
            if (!cancelled) {
                // finished is set and SUCCESS is posted only when no cancel is pending. The body
                // slot is null because the data is already in the file.
                finished = true;
                sendMessage(Message.obtain(handler, SUCCESS, new Object[]{statusCode, headers, null}));
            }
        } else {
            RequestHeader[] requestHeaders = BasicHeader.parseHeaders(connection);
            CoreException exception = new CoreException();
            notifyResponse(responseCode, requestHeaders, null, exception);
        }
    }

    /**
     * A failure while closing is printed instead of thrown, so in writeResponseBody the second
     * close still runs after the first fails.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
