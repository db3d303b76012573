package app.download;

import java.io.IOException;

/**
 * Decides whether a request that failed with an IOException is tried again.
 */
public interface Interceptor {
    /**
     * @param attempt the number of the attempt that failed, counting from 1
     */
    boolean retryRequest(IOException error, int attempt);
}
