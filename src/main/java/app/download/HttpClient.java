/*
 * Holds shared HTTP settings: timeouts, default headers, a retry interceptor, an executor and a
 * weak registry of in-flight request tasks grouped by key. The constructor creates a cached thread
 * pool and installs a retry policy built with 5 and 1500. cancelByTag walks the registry and
 * cancels every task whose response handler carries the given tag.
 */
package app.download;

import android.os.Build;

import app.http.HttpStack;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    public int connectTimeout = 10000;
    public int readTimeout = 10000;

    public ExecutorService executor;
    public Interceptor interceptor;
    public static HttpStack defaultHttpStack = new DefaultHttpStack();

    public static void addExcludedClass(Class<?> clazz)
    {
        // Adds to RetryPolicy's static set, so it affects every client, not just this one.
        RetryPolicy.excludedClasses.add(clazz);
    }

    public ExecutorService createExecutor()
    {
        return Executors.newCachedThreadPool();
    }

    public HttpClient()
    {
        this(false, 80, 443);
    }

    public void setFollowRedirects(boolean flag)
    {
        HttpURLConnection.setFollowRedirects(flag);
    }

    public HttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort)
    {
        executor = createExecutor();
        // Weak keys let a group's entry vanish once nothing else references its key; the wrapper
        // synchronizes single map operations.
        requestHandles = Collections.synchronizedMap(new WeakHashMap<Object, List<TaskRef>>());
        headers = new HashMap<>();

        setInterceptor(new RetryPolicy(5, 1500));

        configureKeepAlive();
    }

    public final void configureKeepAlive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }


    public void setConnectTimeout(int timeout)
    {
        // Values under 1000 fall back to 10000, and both timeouts change: 500 sets both to 10000,
        // 3000 sets both to 3000.
        this.connectTimeout = (timeout < 1000) ? 10_000 : timeout;
        this.readTimeout = (timeout < 1000) ? 10_000 : timeout;
    }

    public void setReadTimeout(int timeout)
    {
        this.readTimeout = timeout < 1000 ? 10_000 : timeout;
    }

    public void setRetryPolicy(int retryCount, int interval)
    {
        setInterceptor(new RetryPolicy(retryCount, interval));
    }

    public final Map<Object, List<TaskRef>> requestHandles;
    /**
     * The key under which CacheStorage groups this client's requests in requestHandles.
     */
    public final Object requestTag = new Object();
    public final Object lock = new Object();
    public final Map<String, String> headers;

    public void cancelByTag(Object tag, boolean mayInterruptIfRunning)
    {
        if (tag == null)
            return;


        for (List<TaskRef> requestList : requestHandles.values())
        {
            if (requestList != null)
            {
                for (TaskRef request : requestList)
                {
                    RequestTask holder;
                    Object requestTag;
                    // Task refs are weak; a collected task yields a null tag, which never matches
                    // because tag is non-null here.
                    if ((holder = request.taskRef.get()) == null)
                        requestTag = null;
                    else
                        requestTag = holder.responseHandler.tag.get();


                    // The task's flag is set, then the handler's flag under the handler's lock,
                    // before cancel() runs.
                    if (tag.equals(requestTag) && (holder = request.taskRef.get()) != null)
                    {
                        holder.cancelled.set(true);

                        ResponseHandler state = holder.responseHandler;
                        synchronized (state)
                        {
                            state.cancelled = true;
                        }

                        holder.cancel();
                    }
                }

            }
        }
    }


    public synchronized void setInterceptor(Interceptor interceptor)
    {
        this.interceptor = interceptor;
    }


}
