package b.a.a.logging;

import tech.sud.mgp.core.ISudLogger;

public class LogHelper {

    /**
     * Levels 2, 3 and 6 below are Log.VERBOSE, DEBUG and ERROR; the default logger drops the first
     * two.
     */
    public static ISudLogger logger = new AndroidLogger();

    public static void verbose(String tag, String msg) {
        logger.log(2, tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.log(3, tag, msg);
    }

    public static void error(String tag, String msg) {
        logger.log(6, tag, msg);
    }

}
