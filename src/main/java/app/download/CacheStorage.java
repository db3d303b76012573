/*
 * Resolves a download key to a local file by trying, in order, a file already at path, then a
 * cache file in cacheDir named after the url's MD5, and only then a network request. Either local
 * hit counts only when md5 is non-empty and matches the file's content. On a miss a RequestTask is
 * built with a CachedFileResponseHandler and submitted to the shared HttpClient's executor. The
 * task is also recorded weakly in the client's requestHandles list for its current requestTag, and
 * that list is pruned of finished tasks on every new request.
 */
package app.download;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;

public class CacheStorage {

    public final HttpClient client;
    public final String cacheDir;

    /**
     * Each instance sets up its own client: redirects followed, timeouts and a retry policy of 5
     * and 1500 in whatever units HttpClient uses. The two exception classes are registered through
     * HttpClient's static addExcludedClass, not on this client.
     */
    public CacheStorage(String cacheDir) {
        this.cacheDir = cacheDir;
        this.client = new HttpClient();
        this.client.setFollowRedirects(true);
        this.client.setConnectTimeout(10000);
        this.client.setRetryPolicy(5, 1500);
        this.client.setReadTimeout(30);
        HttpClient.addExcludedClass(SocketTimeoutException.class);
        HttpClient.addExcludedClass(SSLException.class);
    }

    public void download(@NonNull final String key, @NonNull final String url, @Nullable final String md5, @Nullable final String path, @NonNull final DownloadListener listener) {
        // A file already at path is kept only when md5 is non-empty and equals its hash; with no
        // md5 or with a mismatch it is deleted, so the content is fetched again.
        if (path != null) {
            File cache = new File(path);
            if (cache.exists()) {
                if (!TextUtils.isEmpty(md5) && md5.equals(Md5Utils.md5ForFile(cache))) {
                    listener.onSuccess(key, path);
                    return;
                } else {
                    RuntimeUtils.deleteRecursive(cache);
                }
            }
        }

        // The name depends only on the url (its MD5 hex plus ".cpk"), so two keys with the same
        // url share one cache file.
        final File cache = new File(cacheDir, Md5Utils.md5(url) + ".cpk");

        // A cache hit follows the same md5 rule and goes straight to deliver, which moves the file
        // to path when one is given.
        if (cache.exists() && !TextUtils.isEmpty(md5) && md5.equals(Md5Utils.md5ForPath(cache.getAbsolutePath()))) {
            CachedFileResponseHandler.deliver(cache, path, key, listener);
        } else {
            HttpClient httpClient = this.client;
            // The cache file is passed twice, as the download target and as the file delivered
            // after the md5 check.
            ResponseHandler handler = new CachedFileResponseHandler(cache, listener, key, cache, md5, path);
            // spaces in the url are percent-encoded before the request is built
            String encodedUrl = url == null ? null : url.replace(" ", "%20");
            HttpRequest request = new HttpRequest(encodedUrl);
            request.connectTimeout = httpClient.connectTimeout;
            request.readTimeout = httpClient.readTimeout;
            // Checked before the task exists, so a synchronous handler never reaches the executor.
            if (handler.synchronousMode) {
                throw new IllegalArgumentException("Synchronous ResponseHandler used in AsyncHttpClient. You should create your response handler in a looper thread or use SyncHttpClient instead.");
            }
            List<RequestHeader> headers = request.headers.headers;
            handler.requestHeaders = headers.toArray(new RequestHeader[headers.size()]);
            RequestTask task = new RequestTask(httpClient, request, handler);
            httpClient.executor.submit(task);
            TaskRef taskRef = new TaskRef(task);
            Object requestTag = httpClient.requestTag;
            List<TaskRef> taskRefs;
            // The map is locked only to find or create the list for the current tag; the list
            // itself is synchronized, so the add below takes no outer lock.
            synchronized (httpClient.requestHandles) {
                taskRefs = httpClient.requestHandles.get(requestTag);
                if (taskRefs == null) {
                    taskRefs = Collections.synchronizedList(new LinkedList<>());
                    httpClient.requestHandles.put(requestTag, taskRefs);
                }
            }
            taskRefs.add(taskRef);
            // drop the references of requests that are already done
            Iterator<TaskRef> iterator = taskRefs.iterator();
            // The entry just added is removed as well if its task has already finished.
            while (iterator.hasNext()) {
                if (iterator.next().releaseIfDone()) {
                    iterator.remove();
                }
            }
            // If pruning cleared the new entry, get returns null and the key is not set as the
            // handler's tag.
            RequestTask runningTask = taskRef.taskRef.get();
            if (runningTask != null) {
                ResponseHandler responseHandler = runningTask.responseHandler;
                responseHandler.tag = new WeakReference<>(key);
            }
        }
    }
}
