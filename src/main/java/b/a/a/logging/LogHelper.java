/*
 * Static shortcuts that send verbose, debug and error messages through one shared, replaceable
 * logger.
 */
package b.a.a.logging;

import android.util.Log;

import tech.sud.mgp.core.ISudLogger;

public class LogHelper {

    /**
     * The default logger drops the verbose and debug levels.
     */
    public static ISudLogger logger = new AndroidLogger();

    /**
     * Each helper reads the logger field at call time, so assigning a new logger redirects all
     * later calls.
     */
    public static void verbose(String tag, String msg) {
        logger.log(Log.VERBOSE, tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.log(Log.DEBUG, tag, msg);
    }

    public static void error(String tag, String msg) {
        logger.log(Log.ERROR, tag, msg);
    }

}
