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
        requestHandles = Collections.synchronizedMap(new WeakHashMap<Object, List<RequestHandle>>());
        headers = new HashMap<>();

        setInterceptor(new RetryPolicy(5, 1500));

        configureKeepAlive();
    }

    public final void configureKeepAlive() {
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }


    public void setConnectTimeout(int timeout)
    {
        this.connectTimeout = (timeout < 1000) ? 10_000 : timeout;
        this.readTimeout = (timeout < 1000) ? 10_000 : timeout;
    }

    public void setReadTimeout(int timeout)
    {
        this.connectTimeout = timeout < 1000 ? 10_000 : timeout;
    }

    public void setRetryPolicy(int retryCount, int interval)
    {
        setInterceptor(new RetryPolicy(retryCount, interval));
    }

    public final Map<Object, List<RequestHandle>> requestHandles;
    public final Object lock = new Object();
    public final Map<String, String> headers;

    public void cancelByTag(Object tag, boolean mayInterruptIfRunning)
    {
        if (tag == null)
            return;


        for (List<RequestHandle> requestList : requestHandles.values())
        {
            if (requestList != null)
            {
                for (RequestHandle request : requestList)
                {
                    RequestHolder holder;
                    Object requestTag;
                    if ((holder = request.holderRef.get()) == null)
                        requestTag = null;
                    else
                        requestTag = ((RequestState) holder.state).tag.get();


                    if (tag.equals(requestTag) && (holder = request.holderRef.get()) != null)
                    {
                        holder.cancelled.set(true);

                        RequestState state = (RequestState) holder.state;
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
