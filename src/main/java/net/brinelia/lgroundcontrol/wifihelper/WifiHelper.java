/*
 * Manages Android Wi-Fi for native code: it reports the current network, signal level and state,
 * and connects or disconnects on request. init stores the application context, the WifiManager and
 * a native callback pointer, and registers the WifiReceiver once. The receiver turns Wi-Fi
 * broadcasts into native calls while that pointer is non-zero. cleanup unregisters the receiver
 * and zeroes the pointer. The query and connect methods look up their system services from the
 * Context passed to each call. connectToWifi picks the Android 10+ request path or the legacy
 * configuration path by SDK level.
 */
package net.brinelia.lgroundcontrol.wifihelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

import java.util.List;

/** Utility class for WiFi connection management in Android. */
public class WifiHelper {
    private static final String TAG = "WifiHelper";

    /**
     * Holds the application context, which lives as long as the process; it is used to register
     * and unregister the receiver.
     */
    private static Context m_context;
    /**
     * Opaque handle handed back to every native callback; 0 means no native listener, and each
     * native call is skipped while it is 0.
     */
    private static long m_nativeCallbackPtr = 0;
    /**
     * Non-null while the receiver is registered; init checks it so only one receiver is
     * registered, and cleanup clears it only after unregistering succeeds.
     */
    private static WifiReceiver m_receiver;
    /**
     * Read only by the receiver's network-state handler to fetch SSID, BSSID and RSSI; it stays
     * null until init runs.
     */
    private static WifiManager m_wifiManager;
    /** Callback of the last Android 10+ network request, released before the next one is filed. */
    private static ConnectivityManager.NetworkCallback m_networkCallback;

    /** Initialize the WiFi helper and register broadcast receivers. */
    public static boolean init(final Context context, long nativeCallbackPtr) {
        // A repeated init replaces the pointer and the manager but skips registration, because
        // m_receiver is already set.
        m_context = context.getApplicationContext();
        m_nativeCallbackPtr = nativeCallbackPtr;
        m_wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (m_receiver == null) {
            m_receiver = new WifiReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            m_context.registerReceiver(m_receiver, intentFilter);
            Log.d(TAG, "WiFi receiver registered");
        }

        return true;
    }

    /** Clean up broadcast receivers and resources. */
    public static void cleanup() {
        if (m_receiver != null && m_context != null) {
            try {
                // If unregistering throws, m_receiver stays set, so a later init will not register
                // a second receiver.
                m_context.unregisterReceiver(m_receiver);
                m_receiver = null;
                Log.d(TAG, "WiFi receiver unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Failed to unregister receiver: " + e.getMessage());
            }
        }

        // Zeroed whether or not unregistering worked, so any broadcast that still arrives is only
        // logged and never reaches native code.
        m_nativeCallbackPtr = 0;
    }

    /** Get current SSID via Android API. */
    public static String getCurrentSSID(final Context context) {
        try {
            final WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // An empty string is returned when no manager exists, Wi-Fi is off, no connection info
            // is available or an exception occurs.
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                return "";
            }

            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }

            String ssid = wifiInfo.getSSID();
            // Android returns SSID with quotes, remove them
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // For example, "\"Drone\"" has length 7, and substring(1, 6) gives Drone.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            Log.e(TAG, "getCurrentSSID error: " + e.getMessage());
            return "";
        }
    }

    /** Get signal strength level (0-4). */
    public static int getSignalStrength(final Context context) {
        try {
            final WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // No null check here: a null manager throws inside the try, and the catch returns 0.
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return 0;
            }

            // With 5 levels, calculateSignalLevel maps the RSSI in dBm to a level from 0 (weakest)
            // to 4 (strongest); 0 is also returned when there is no info or on error.
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Force disconnect from current WiFi network. */
    public static boolean disconnectWifi(final Context context) {
        try {
            final WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Disabling the current network before disconnecting keeps the system from
                // associating with it again right away.
                wifiManager.disableNetwork(wifiInfo.getNetworkId());
            }
            wifiManager.disconnect();

            return true;
        } catch (Exception e) {
            Log.e(TAG, "disconnectWifi error: " + e.getMessage());
            return false;
        }
    }

    /** Connect to specified WiFi network. */
    public static boolean connectToWifi(final Context context, final String ssid,
        final String password) {
        // A null or empty SSID is rejected before any platform API is touched.
        if (ssid == null || ssid.isEmpty()) {
            Log.e(TAG, "SSID cannot be empty");
            return false;
        }

        try {
            // Android 10+ uses new API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return connectToWifiQ(context, ssid, password);
            } else {
                return connectToWifiLegacy(context, ssid, password);
            }
        } catch (Exception e) {
            Log.e(TAG, "connectToWifi error: " + e.getMessage());
            return false;
        }
    }

    /** Android 10+ WiFi connection. */
    @SuppressLint("NewApi")
    private static boolean connectToWifiQ(final Context context, final String ssid,
        final String password) {
        try {
            WifiNetworkSpecifier.Builder builder =
                new WifiNetworkSpecifier.Builder().setSsid(ssid);

            if (password != null && !password.isEmpty()) {
                // Without a password the specifier is left as an open network; with one it asks
                // for WPA2-Personal.
                builder.setWpa2Passphrase(password);
            }

            WifiNetworkSpecifier specifier = builder.build();

            // The request asks for a Wi-Fi transport that matches the specifier, and the system
            // may prompt the user to approve the network.
            NetworkRequest request = new NetworkRequest.Builder()
                                         .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                         .setNetworkSpecifier(specifier)
                                         .build();

            final ConnectivityManager connMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return false;
            }

            // Only one request is kept: the previous one is released, and the process unbound
            // from its network, so repeated connects do not pile up requests and callbacks.
            if (m_networkCallback != null) {
                connMgr.unregisterNetworkCallback(m_networkCallback);
                connMgr.bindProcessToNetwork(null);
            }
            // The callback captures connMgr and ssid, and it stays stored so the next connect can
            // release it.
            m_networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Binding the process makes its sockets use this network by default, even if
                    // the network has no internet access.
                    connMgr.bindProcessToNetwork(network);
                    Log.d(TAG, "Connected to: " + ssid);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // The system has already released this request; it must not be released again.
                    if (m_networkCallback == this) {
                        m_networkCallback = null;
                    }
                    Log.e(TAG, "Network unavailable: " + ssid);
                }
            };
            // true means the request was filed, not that the device is connected; the outcome
            // arrives later in onAvailable or onUnavailable.
            connMgr.requestNetwork(request, m_networkCallback);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "connectToWifiQ error: " + e.getMessage());
            return false;
        }
    }

    /** Android 9 and below WiFi connection. */
    @SuppressWarnings("deprecation")
    private static boolean connectToWifiLegacy(final Context context, final String ssid,
        final String password) {
        try {
            final WifiManager wifiManager =
                (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }

            // Enable WiFi
            if (!wifiManager.isWifiEnabled()) {
                // The return value is ignored; if Wi-Fi cannot be turned on, the later calls
                // decide the result.
                wifiManager.setWifiEnabled(true);
            }

            // Remove existing configuration
            List<WifiConfiguration> existing = wifiManager.getConfiguredNetworks();
            if (existing != null) {
                // Saved configurations store the SSID in double quotes, so the raw name is quoted
                // before comparing; only the first match is removed.
                String quotedSSID = "\"" + ssid + "\"";
                for (WifiConfiguration config : existing) {
                    if (config.SSID != null && config.SSID.equals(quotedSSID)) {
                        wifiManager.removeNetwork(config.networkId);
                        break;
                    }
                }
            }

            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";

            if (password != null && !password.isEmpty()) {
                // Quoting the pre-shared key marks it as an ASCII passphrase, not a hex key; the
                // bit sets allow WPA and WPA2 with TKIP or CCMP ciphers.
                conf.preSharedKey = "\"" + password + "\"";
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            } else {
                // With no password the configuration is an open network with no key management.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            conf.status = WifiConfiguration.Status.ENABLED;
            int netId = wifiManager.addNetwork(conf);

            // addNetwork returns -1 when the system refuses the configuration, so there is no
            // network ID to enable.
            if (netId == -1) {
                Log.e(TAG, "addNetwork failed");
                return false;
            }

            wifiManager.disconnect();
            // Passing true attempts a connection to this network and disables the other saved
            // networks; reconnect then starts association, and only enableNetwork's result is
            // returned.
            boolean success = wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            return success;
        } catch (Exception e) {
            Log.e(TAG, "connectToWifiLegacy error: " + e.getMessage());
            return false;
        }
    }

    /** BroadcastReceiver for WiFi state changes. */
    private static class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // An intent with no action cannot be routed, so it is ignored.
            if (action == null) {
                return;
            }

            Log.d(TAG, "Received broadcast: " + action);

            // Each handler matches one action in init's filter; any other action falls through and
            // is only logged.
            switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                handleNetworkStateChanged(intent);
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                handleWifiStateChanged(intent);
                break;
            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                handleSupplicantStateChanged(intent);
                break;
            }
        }

        /** Handle WiFi connection state changes. */
        private void handleNetworkStateChanged(final Intent intent) {
            // The intent supplies only the connection state, while SSID, BSSID and RSSI come from
            // the manager's current connection info and default to empty strings and 0 when it is
            // unavailable.
            final NetworkInfo networkInfo =
                intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
                return;
            }

            String ssid = "";
            String bssid = "";
            int rssi = 0;

            if (m_wifiManager != null) {
                final WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                    // Remove Android's double quotes
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    bssid = wifiInfo.getBSSID();
                    rssi = wifiInfo.getRssi();
                }
            }

            boolean isConnected = networkInfo.isConnected();
            NetworkInfo.State state = networkInfo.getState();

            Log.d(TAG, "Network state changed: isConnected=" + isConnected
                       + ", state=" + state
                       + ", ssid=" + ssid);

            if (m_nativeCallbackPtr != 0) {
                // Only CONNECTED with isConnected true reports a connection, and only DISCONNECTED
                // reports a loss; states such as CONNECTING or SUSPENDED are just logged.
                if (isConnected && state == NetworkInfo.State.CONNECTED) {
                    nativeOnWifiConnected(m_nativeCallbackPtr, ssid, bssid, rssi);
                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    nativeOnWifiDisconnected(m_nativeCallbackPtr, ssid);
                }
            }
        }

        /** Handle WiFi module state changes. */
        private void handleWifiStateChanged(final Intent intent) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, and the raw integer is passed to native
            // code while the label is used only for logging.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);

            String stateStr;
            switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                stateStr = "DISABLING";
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                stateStr = "DISABLED";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                stateStr = "ENABLING";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                stateStr = "ENABLED";
                break;
            default:
                stateStr = "UNKNOWN";
                break;
            }

            Log.d(TAG, "WiFi state changed: " + stateStr);

            if (m_nativeCallbackPtr != 0) {
                nativeOnWifiStateChanged(m_nativeCallbackPtr, wifiState);
            }
        }

        /** Handle supplicant connection state changes. */
        private void handleSupplicantStateChanged(final Intent intent) {
            // A missing extra reads as disconnected.
            boolean connected = intent.getBooleanExtra(
                WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

            Log.d(TAG, "Supplicant connection changed: connected=" + connected);

            if (m_nativeCallbackPtr != 0) {
                nativeOnSupplicantStateChanged(m_nativeCallbackPtr, connected);
            }
        }
    }

    /** Callback when WiFi is connected. */
    private static native void nativeOnWifiConnected(
        long nativeCallbackPtr, String ssid, String bssid, int rssi);

    /** Callback when WiFi is disconnected. */
    private static native void nativeOnWifiDisconnected(
        long nativeCallbackPtr, String ssid);

    /** Callback when WiFi module state changes. */
    private static native void nativeOnWifiStateChanged(
        long nativeCallbackPtr, int wifiState);

    /** Callback for supplicant connection state changes. */
    private static native void nativeOnSupplicantStateChanged(
        long nativeCallbackPtr, boolean connected);
}
