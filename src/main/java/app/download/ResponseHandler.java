/*
 * Turns a request's life into numbered Messages and back into callbacks. RequestTask calls
 * sendMessage on its worker thread. With a Looper the message is queued to the creating thread;
 * without one, handleMessage runs at once on the caller. handleMessage unpacks msg.obj as an
 * Object array laid out by msg.what and calls the matching abstract callback. Subclasses supply
 * body reading and success reporting.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Base of the response handlers a RequestTask reports to. Messages are sent from the task's thread
 * and handled on the Looper of the thread that made the handler, where they reach the callbacks.
 * Message numbers: 0 success {status, headers, body}, 1 failure {status, headers, body, error},
 * 2 start, 3 finish, 4 progress {downloaded, total}, 5 retry {attempt}.
 */
public abstract class ResponseHandler {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int START = 2;
    public static final int FINISH = 3;
    public static final int PROGRESS = 4;
    public static final int RETRY = 5;

    /**
     * Null when the thread that made this handler has no Looper; it is then in synchronousMode.
     */
    public final Handler handler;
    public final boolean synchronousMode;
    /**
     * Set by CacheStorage to the download key; HttpClient.cancelByTag matches on it.
     */
    public WeakReference<Object> tag = new WeakReference<>(null);
    /**
     * When true, handleMessage drops every later message.
     */
    public boolean cancelled;
    public boolean finished;
    public RequestHeader[] requestHeaders;

    /**
     * Must be constructed on the thread that should receive callbacks, because the Looper is
     * captured here.
     */
    public ResponseHandler() {
        Looper looper = Looper.myLooper();
        this.synchronousMode = looper == null;
        // The anonymous Handler only forwards to this object's handleMessage, so subclasses
        // override that one method for both modes.
        this.handler = looper == null ? null : new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                ResponseHandler.this.handleMessage(msg);
            }
        };
    }

    public void sendMessage(Message msg) {
        if (synchronousMode) {
            handleMessage(msg);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * The failure path: an error status or an exception ends the request.
     */
    public void notifyResponse(int status, RequestHeader[] headers, byte[] body, Throwable error) {
        // In synchronousMode the handler is null; that is harmless here, because sendMessage then
        // calls handleMessage directly and never queues the message.
        sendMessage(Message.obtain(handler, FAILURE, new Object[]{status, headers, body, error}));
    }

    /**
     * Called before each attempt, so the handler can add headers to the request.
     */
    public void addResumeHeaders(HttpRequest request) {
    }

    /**
     * Called once the connection is open, before the body is read.
     */
    public void saveValidator(PackageTag request, HttpURLConnection connection) {
    }

    public abstract void writeResponseBody(HttpURLConnection connection) throws IOException;

    public abstract void sendResponseMessage(PackageTag request, HttpURLConnection connection);

    public abstract void onStart();

    public abstract void onProgress(long downloaded, long total);

    public abstract void onRetry(int attempt);

    public abstract void onSuccess(int status, RequestHeader[] headers, byte[] body);

    public abstract void onFailure(int status, RequestHeader[] headers, byte[] body, Throwable error);

    public void handleMessage(Message msg) {
        // The lock covers only the read of cancelled, so a message already past this check is
        // still delivered.
        synchronized (this) {
            // Nothing more is reported once the request is cancelled.
            if (cancelled) {
                return;
            }
        }
        // START and FINISH carry a null obj, so args is indexed only in the cases whose messages
        // carry an array.
        Object[] args = (Object[]) msg.obj;
        // FINISH has no case and falls to default, so no callback runs for it in this class.
        switch (msg.what) {
            case SUCCESS:
                onSuccess((Integer) args[0], (RequestHeader[]) args[1], (byte[]) args[2]);
                break;
            case FAILURE:
                onFailure((Integer) args[0], (RequestHeader[]) args[1], (byte[]) args[2], (Throwable) args[3]);
                break;
            case START:
                onStart();
                break;
            case PROGRESS:
                // Going through Number accepts Integer or Long boxes for the two counts.
                onProgress(((Number) args[0]).longValue(), ((Number) args[1]).longValue());
                break;
            case RETRY:
                onRetry((Integer) args[0]);
                break;
            default:
                break;
        }
    }
}
