/*
 * An Interceptor that limits retries by attempt number and refuses them for exceptions of excluded
 * classes. Before agreeing to a retry, it waits intervalMs on the calling thread.
 */
package app.download;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Retries a failed request up to retryCount times, intervalMs apart, unless its exception is of an
 * excluded class.
 */
public class RetryPolicy implements Interceptor {
    /**
     * Static, so it is shared by every policy; copy-on-write, so it can be added to from any
     * thread while being iterated.
     */
    public static final Set<Class<?>> excludedClasses = new CopyOnWriteArraySet<>();

    public final int retryCount;
    public final int intervalMs;

    public RetryPolicy(int retryCount, int intervalMs) {
        this.retryCount = retryCount;
        this.intervalMs = intervalMs;
    }

    @Override
    public boolean retryRequest(IOException error, int attempt) {
        // Attempts count from 1, so retryCount 0 refuses every retry.
        if (attempt > retryCount) {
            return false;
        }
        for (Class<?> excluded : excludedClasses) {
            if (excluded.isInstance(error)) {
                return false;
            }
        }
        // The sleep runs on the request's thread, so an interrupt from RequestTask.cancel ends the
        // wait and refuses the retry.
        try {
            Thread.sleep(intervalMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
