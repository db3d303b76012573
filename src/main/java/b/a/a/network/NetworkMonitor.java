/*
 * Tracks connectivity and pushes a coarse network type to registered listeners. getNetworkType
 * classifies the active network as 0, 1 or 2. Both the ConnectivityManager callback and the
 * broadcast receiver recompute that type and hand it to notifyListeners, which calls each listener
 * in list order. The callback reads the context field, so that field must be set before the
 * callback fires. The shared instance holds the listener list.
 */
package b.a.a.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {
    /**
     * The static instance keeps a Context in its context field, which lint would otherwise flag as
     * a leak.
     */
    @SuppressLint("StaticFieldLeak")
    public static final NetworkMonitor instance = new NetworkMonitor();

    /**
     * Listeners are kept in the order added. A listener added twice is notified twice.
     */
    public List<NetworkListener> listeners = new ArrayList<>();


    public Context context;

    /**
     * Takes the monitor explicitly. Because size is re-read on each pass, a listener added during
     * notification is also called in that same pass.
     */
    public static void notifyListeners(NetworkMonitor instance, int networkType) {
        for (int i = 0; i < instance.listeners.size(); i++) {
            instance.listeners.get(i).onNetworkTypeChanged(networkType);
        }
    }

    // Returns 0 when there is no usable network, 1 for Wi-Fi and 2 for cellular
    public int getNetworkType(Context context) {
        // Any exception, such as one from a null context, falls through to return 0.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // On Android M and later, the transports of the active network are checked. Earlier
            // versions use the NetworkInfo type instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular
                        // transports yields 1.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return 1;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return 2;
                        }
                    }
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return 2;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return 1;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Also reached for a connected network that is neither Wi-Fi nor cellular, such as
        // Ethernet, which therefore reports 0.
        return 0;
    }

    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Recomputes from whatever network is now active rather than from the lost one. It
            // uses the context field, so a null field gives 0.
            notifyListeners(NetworkMonitor.this, NetworkMonitor.this.getNetworkType(context));
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            notifyListeners(NetworkMonitor.this, NetworkMonitor.this.getNetworkType(context));
        }
    };

    public boolean registered = false;

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to CONNECTIVITY_ACTION, and uses the receiver's own context rather than
            // the context field.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                notifyListeners(NetworkMonitor.this, NetworkMonitor.this.getNetworkType(context));
            }
        }
    };


    public interface NetworkListener {
        void onNetworkTypeChanged(int networkType);
    }
}
