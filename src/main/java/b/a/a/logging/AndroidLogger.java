/*
 * Forwards log calls to android.util.Log, dropping any message whose level is below the threshold
 * held in logLevel. setLogLevel changes that threshold at any time.
 */
package b.a.a.logging;

import android.util.Log;

import tech.sud.mgp.core.ISudLogger;

public class AndroidLogger implements ISudLogger {
    /**
     * Threshold compared with the Log priority constants, from VERBOSE (2) up to ASSERT (7). At
     * the default WARN (5), only warn, error and assert messages pass.
     */
    public int logLevel = Log.WARN;

    @Override
    public void setLogLevel(int level) {
        logLevel = level;
    }

    @Override
    public void log(int level, String tag, String msg) {
        // A message passes only when its level is one of the six Log priorities and logLevel is no
        // higher. For example, DEBUG (3) with logLevel 5 matches no branch and is dropped, as is
        // any level outside 2 to 7.
        if (Log.VERBOSE == level && logLevel <= Log.VERBOSE) {
            Log.v(tag, msg);
        } else if (Log.DEBUG == level && logLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        } else if (Log.INFO == level && logLevel <= Log.INFO) {
            Log.i(tag, msg);
        } else if (Log.WARN == level && logLevel <= Log.WARN) {
            Log.w(tag, msg);
        } else if ((Log.ERROR == level && logLevel <= Log.ERROR) ||
                (Log.ASSERT == level && logLevel <= Log.ASSERT)) {
            // ASSERT messages are written through Log.e as well.
            Log.e(tag, msg);
        }
    }

    @Override
    public void log(int level, String tag, String msg, Throwable exception) {
        if (Log.VERBOSE == level && logLevel <= Log.VERBOSE) {
            Log.v(tag, msg, exception);
        } else if (Log.DEBUG == level && logLevel <= Log.DEBUG) {
            Log.d(tag, msg, exception);
        } else if (Log.INFO == level && logLevel <= Log.INFO) {
            Log.i(tag, msg, exception);
        } else if (Log.WARN == level && logLevel <= Log.WARN) {
            Log.w(tag, msg, exception);
        } else if ((Log.ERROR == level && logLevel <= Log.ERROR) ||
                (Log.ASSERT == level && logLevel <= Log.ASSERT)) {
            Log.e(tag, msg, exception);
        }
    }
}
