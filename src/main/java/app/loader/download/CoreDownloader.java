/*
 * Holds one okhttp Call with no locking; each write replaces the previous reference.
 */
package app.loader.download;

import okhttp3.Call;

/**
 * Holds the core download in flight, so a new one can cancel it.
 */
public class CoreDownloader {
    public Call call;
}
