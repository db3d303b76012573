/*
 * Log sink with a settable level and two log calls, one of which also takes a throwable.
 */
package tech.sud.mgp.core;

/**
 * Log sink; levels are android.util.Log's priorities.
 */
public interface ISudLogger {
    void setLogLevel(int level);

    void log(int level, String tag, String msg);

    void log(int level, String tag, String msg, Throwable throwable);
}
