/*
 * Carries one HTTP request through HttpURLConnection on a worker thread. run posts START, runs the
 * attempt loop, then posts FINISH unless cancelled. Each attempt calls the handler's hooks in
 * order: addResumeHeaders, saveValidator, writeResponseBody, then sendResponseMessage. cancel sets
 * a shared flag that is checked between steps and interrupts the running thread, so later events
 * are dropped.
 */
package app.download;

import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one request of an HttpClient on its executor, reporting to the response handler, and
 * retries as the client's interceptor allows.
 */
public class RequestTask implements Runnable, PackageTag {
    public final HttpClient client;
    public final HttpRequest request;
    public final ResponseHandler responseHandler;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Volatile so a thread polling isDone sees the write made in run's finally block.
     */
    private volatile boolean done;
    /**
     * Holds the worker thread only while run executes, so cancel interrupts nothing before or
     * after; volatile so cancel on another thread reads it.
     */
    private volatile Thread runner;

    public RequestTask(HttpClient client, HttpRequest request, ResponseHandler responseHandler) {
        this.client = client;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        try {
            if (!cancelled.get()) {
                responseHandler.sendMessage(Message.obtain(responseHandler.handler, ResponseHandler.START, null));
                execute();
                if (!cancelled.get()) {
                    responseHandler.sendMessage(Message.obtain(responseHandler.handler, ResponseHandler.FINISH, null));
                }
            }
        } finally {
            runner = null;
            // Set in finally, so isDone becomes true even when execute throws an unchecked
            // exception.
            done = true;
        }
    }

    private void execute() {
        // Attempts count from 1. With RetryPolicy(2, ...), attempts 1 and 2 are retried, and the
        // failure of attempt 3 (3 > 2) is reported, so three sends in all.
        for (int attempt = 1; ; attempt++) {
            try {
                send();
                return;
            } catch (IOException e) {
                if (cancelled.get()) {
                    return;
                }
                // Cancellation is checked again because retryRequest may sleep, and cancel can
                // arrive during that wait.
                if (!client.interceptor.retryRequest(e, attempt) || cancelled.get()) {
                    if (!cancelled.get()) {
                        // Status 0 with no headers or body marks a failure that came from an
                        // exception rather than from the server.
                        responseHandler.notifyResponse(0, null, null, e);
                    }
                    return;
                }
                responseHandler.sendMessage(Message.obtain(responseHandler.handler, ResponseHandler.RETRY, new Object[]{attempt}));
            }
        }
    }

    private void send() throws IOException {
        // Runs before every attempt, so the handler can change the request's headers for each
        // retry.
        responseHandler.addResumeHeaders(request);
        HttpURLConnection connection = (HttpURLConnection) request.uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            for (RequestHeader header : request.headers.headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            responseHandler.saveValidator(this, connection);
            responseHandler.writeResponseBody(connection);
            if (!cancelled.get()) {
                responseHandler.sendResponseMessage(this, connection);
            }
        } finally {
            // Disconnects on every path, including exceptions thrown by the handler's hooks.
            connection.disconnect();
        }
    }

    public boolean isDone() {
        return done;
    }

    public void cancel() {
        cancelled.set(true);
        Thread thread = runner;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
