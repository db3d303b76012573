/*
 * Checks three small rules: which levels AndroidLogger writes and at what priority, the transport
 * code NetworkMonitor hands its listeners, and the fallback order of DefaultingMap and
 * AppState.getParams. Logging output is read back through Robolectric's ShadowLog, and network
 * state is faked through the ConnectivityManager shadow before each callback is called by hand.
 */
package b.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import b.a.a.logging.AndroidLogger;
import b.a.a.models.AppConfig;
import b.a.a.network.NetworkMonitor;
import b.a.a.state.AppState;
import b.a.a.state.DefaultingMap;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void androidLoggerDropsMessagesBelowItsLevel() {
        AndroidLogger logger = new AndroidLogger();
        logger.log(Log.DEBUG, "t", "dropped");
        // At the default level, DEBUG and the unknown level 42 are dropped, while ASSERT gets
        // through but is written with Log.ERROR as its type.
        logger.log(Log.ASSERT, "t", "assert", new Exception());
        logger.log(42, "t", "unknown level");
        // Lowering the level to VERBOSE lets the VERBOSE message through.
        logger.setLogLevel(Log.VERBOSE);
        logger.log(Log.VERBOSE, "t", "kept");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("t")) {
            logged.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList(Log.ERROR + " assert", Log.VERBOSE + " kept"), logged);
    }

    @Test
    public void networkMonitorReportsTheTransportToItsListeners() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkMonitor monitor = new NetworkMonitor();
        // The monitor reads the current transport through this context, so it must be set before
        // any callback runs.
        monitor.context = context;
        List<Integer> notices = new ArrayList<>();
        monitor.listeners.add(notices::add);

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Wi-Fi capabilities are set, then onAvailable is called: the listener gets 1.
        monitor.networkCallback.onAvailable(connectivity.getActiveNetwork());
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        // onLost while the capabilities report cellular still gives 2, so the monitor reports the
        // transport it reads now rather than reporting no network.
        monitor.networkCallback.onLost(connectivity.getActiveNetwork());
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the listener gets 0; the expected sequence is therefore 1, 2, 0.
        monitor.networkCallback.onLost(null);

        assertEquals(Arrays.asList(1, 2, 0), notices);
    }

    @Test
    public void appConfigLookUpsFallBackInOrder() {
        DefaultingMap map = new DefaultingMap();
        // An empty map gives the empty string, not null.
        assertEquals("", map.getValueOrDefault("a"));
        map.values.put("default", "d");
        // A null-key entry exists, yet the null lookup below returns "d", so a null key falls back
        // to "default" instead of being looked up.
        map.values.put(null, "null key");
        map.values.put("a", "A");
        assertEquals("A", map.getValueOrDefault("a"));
        assertEquals("d", map.getValueOrDefault("b"));
        assertEquals("d", map.getValueOrDefault(null));

        AppState.config = new AppConfig();
        // With no section, getParams returns null instead of throwing.
        assertNull(AppState.getParams());
        AppState.config.section = new AppConfig.ConfigSection();
        AppState.config.section.params = new AppConfig.ParamSet();
        // getParams returns the stored instance itself.
        assertSame(AppState.config.section.params, AppState.getParams());
    }
}
