/*
 * Checks WifiHelper's jobs against Robolectric's WifiManager and ConnectivityManager shadows, and
 * its broadcast forwarding against the calls recorded by ShadowWifiHelper. Each test either sets
 * connection info or sends broadcasts through helpers that idle the main looper, so receivers have
 * run before any assertion. setUp clears the static call list and saves SDK_INT. tearDown calls
 * cleanup so no receiver from one test forwards into the next, and it restores SDK_INT after the
 * one test that lowers it.
 */
package net.brinelia.lgroundcontrol.wifihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import net.brinelia.lgroundcontrol.nativelistener.ShadowWifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
    private Application context;
    private WifiManager wifiManager;
    /**
     * SDK level read before any test changes it, and restored in tearDown.
     */
    private int sdkInt;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        sdkInt = Build.VERSION.SDK_INT;
        ShadowWifiHelper.calls.clear();
    }

    @After
    public void tearDown() {
        WifiHelper.cleanup();
        // connectOnAndroid9ReplacesExistingConfiguration sets this field by reflection; restoring
        // it keeps later tests on the runner's own level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /**
     * Makes WifiManager.getConnectionInfo return these values; where a test disables the current
     * network, networkId must match an added configuration.
     */
    private void connectionInfo(String ssid, String bssid, int rssi, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID(bssid);
        shadowInfo.setRssi(rssi);
        shadowInfo.setNetworkId(networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling runs the receivers so
        // calls is complete before an assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendNetworkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Marks the info as Wi-Fi, subtype 0 and available, so only the states differ between
        // calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI,
            0, true, state);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                 .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private void sendWifiState(int state) {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                 .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    @Test
    public void currentSsidIsUnquotedAndEmptyWhenWifiIsOff() {
        connectionInfo("Drone", "00:11:22:33:44:55", -50, 1);
        assertEquals("Drone", WifiHelper.getCurrentSSID(context));

        wifiManager.setWifiEnabled(false);
        // With Wi-Fi off, the SSID is expected to be empty even though the connection info still
        // names Drone.
        assertEquals("", WifiHelper.getCurrentSSID(context));
    }

    @Test
    public void fullSignalIsLevelFour() {
        connectionInfo("Drone", "00:11:22:33:44:55", -30, 1);
        // Pins the shadow's signal level calculation to 100 percent, so the expected 4 follows
        // from this setting and not from the rssi of -30.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(4, WifiHelper.getSignalStrength(context));
    }

    @Test
    public void connectOnAndroid10FilesRequestAndBindsWhenAvailable() {
        ConnectivityManager connMgr =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // An empty SSID is rejected before any network request is filed.
        assertFalse(WifiHelper.connectToWifi(context, "", "secret"));
        assertTrue(shadowOf(connMgr).getNetworkCallbacks().isEmpty());

        assertTrue(WifiHelper.connectToWifi(context, "Drone", "secret"));
        assertEquals(1, shadowOf(connMgr).getNetworkCallbacks().size());

        Network network = ShadowNetwork.newInstance(7);
        // Plays the system's part by reporting network 7 as available to the filed callback; the
        // helper must then bind the process to it.
        shadowOf(connMgr).getNetworkCallbacks().iterator().next().onAvailable(network);
        assertEquals(network, connMgr.getBoundNetworkForProcess());

        // Connecting again replaces the previous request and unbinds from its network.
        assertTrue(WifiHelper.connectToWifi(context, "Other", null));
        // The count stays at one rather than two, so the first callback was removed; a null
        // password is also accepted.
        assertEquals(1, shadowOf(connMgr).getNetworkCallbacks().size());
        assertNull(connMgr.getBoundNetworkForProcess());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void connectOnAndroid9ReplacesExistingConfiguration() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        wifiManager.setWifiEnabled(false);
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"Drone\"";
        // An existing configuration for the same quoted SSID, which the helper must replace rather
        // than add alongside.
        wifiManager.addNetwork(old);

        assertTrue(WifiHelper.connectToWifi(context, "Drone", "secret"));

        // The helper must turn Wi-Fi back on, since setWifiEnabled(false) ran above.
        assertTrue(wifiManager.isWifiEnabled());
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        assertEquals(1, configs.size());
        WifiConfiguration conf = configs.get(0);
        // SSID and key are stored in quotes, and a non-null password selects WPA_PSK.
        assertEquals("\"Drone\"", conf.SSID);
        assertEquals("\"secret\"", conf.preSharedKey);
        assertTrue(conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(conf.networkId));

        assertTrue(WifiHelper.connectToWifi(context, "Open", null));
        // getLastEnabledNetwork gives the id and flag of the last enableNetwork call; first is the
        // id.
        int openId = shadowOf(wifiManager).getLastEnabledNetwork().first;
        WifiConfiguration open = shadowOf(wifiManager).getWifiConfiguration(openId);
        assertEquals("\"Open\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(openId));
        // Two entries remain: the replaced Drone configuration and the new Open one, whose null
        // password gave KeyMgmt.NONE.
        assertEquals(2, wifiManager.getConfiguredNetworks().size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void disconnectDisablesCurrentNetwork() {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"Drone\"";
        int netId = wifiManager.addNetwork(conf);
        wifiManager.enableNetwork(netId, true);
        // The connection info names netId, so the helper can tell which network to disable.
        connectionInfo("Drone", "00:11:22:33:44:55", -50, netId);

        assertTrue(WifiHelper.disconnectWifi(context));
        assertFalse(shadowOf(wifiManager).isNetworkEnabled(netId));
    }

    @Test
    public void networkStateReachesListener() {
        connectionInfo("Drone", "00:11:22:33:44:55", -42, 1);
        // 77 is the listener pointer, and each recorded call must carry it.
        WifiHelper.init(context, 77);

        sendNetworkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        // CONNECTING is expected to produce no callback, so only two calls are listed below.
        sendNetworkState(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
        sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);

        // The connect call carries the SSID, the BSSID and the rssi of -42 from connectionInfo;
        // the disconnect call still names Drone.
        assertEquals(Arrays.asList("nativeOnWifiConnected(77, Drone, 00:11:22:33:44:55, -42)",
                         "nativeOnWifiDisconnected(77, Drone)"),
            ShadowWifiHelper.calls);
    }

    @Test
    public void wifiAndSupplicantStatesReachListener() {
        WifiHelper.init(context, 77);

        sendWifiState(WifiManager.WIFI_STATE_ENABLING);
        // 42 is not a defined Wi-Fi state, yet it is forwarded unchanged, as is ENABLING, whose
        // value is 2.
        sendWifiState(42);
        send(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                 .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));

        assertEquals(Arrays.asList("nativeOnWifiStateChanged(77, 2)",
                         "nativeOnWifiStateChanged(77, 42)",
                         "nativeOnSupplicantStateChanged(77, true)"),
            ShadowWifiHelper.calls);
    }

    @Test
    public void forwardingFollowsPointerAndCleanup() {
        // With a zero pointer, the ENABLED broadcast reaches no callback.
        WifiHelper.init(context, 0);
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(ShadowWifiHelper.calls.isEmpty());

        // Calling init again with 77 starts forwarding, so the ENABLED value 3 arrives.
        WifiHelper.init(context, 77);
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(Arrays.asList("nativeOnWifiStateChanged(77, 3)"), ShadowWifiHelper.calls);

        WifiHelper.cleanup();
        sendWifiState(WifiManager.WIFI_STATE_DISABLED);
        // After cleanup, the DISABLED broadcast is not forwarded, and the list keeps only its one
        // entry.
        assertEquals(1, ShadowWifiHelper.calls.size());
    }
}
