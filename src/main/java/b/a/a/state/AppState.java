/*
 * Process-wide static state: a store, a language, the parsed app config, a game state, and the app
 * name and version. Helpers reach the config parameters and check the calling thread.
 */
package b.a.a.state;

import android.os.Looper;

import b.a.a.models.AppConfig;
import gameapp.sdk.internal.store.DefaultStore;
import gameapp.sdk.internal.store.StoreContract;

public class AppState {

    private static final String TAG = "SudMGP " + AppState.class.getSimpleName();
    public static final StoreContract store = new DefaultStore();
    public static String language = "zh-CN";
    public static AppConfig config = new AppConfig();
    public static int gameState = 1;
    public static String appName = "";
    public static String appVersion = "";

    /**
     * Returns null when config or its section is missing; otherwise returns the section's params,
     * which may themselves be null.
     */
    public static AppConfig.ParamSet getParams() {
        if (config != null && config.section != null) {
            return config.section.params;
        }
        return null;
    }

    public static boolean isMainThread() {
        // True only on the main thread. A thread without a Looper gets null, which never equals
        // the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

}
