/*
 * Drives WifiHelper end to end under Robolectric: it sets up a connected network, calls each
 * WifiHelper job and prints its result, then broadcasts the network, Wi-Fi and supplicant intents
 * a device would send. The broadcasts only queue on the main looper, so the looper is idled before
 * cleanup. The example then prints every call that the shadowed native callbacks recorded.
 */
package net.brinelia.lgroundcontrol.wifihelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import net.brinelia.lgroundcontrol.nativelistener.ShadowWifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the app's native side's part: starts the helper with a listener pointer, calls each job,
 * plays Android's part by sending the Wi-Fi broadcasts a device would send, and prints what the
 * native listener stand-in received. Run it with: mvn -q test -Dtest=WifiHelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiHelperExample {
    /**
     * Passed to init as the listener pointer, so every recorded callback should show 1234 as its
     * first argument.
     */
    private static final long LISTENER = 1234;

    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Gives getConnectionInfo an SSID, BSSID and rssi, which the getters below and the
        // connected callback report.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Drone");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-55);
        shadowOf(wifiManager).setConnectionInfo(info);

        System.out.println("init: " + WifiHelper.init(context, LISTENER));
        System.out.println("getCurrentSSID: " + WifiHelper.getCurrentSSID(context));
        System.out.println("getSignalStrength: " + WifiHelper.getSignalStrength(context));
        System.out.println("connectToWifi: " + WifiHelper.connectToWifi(context, "Drone", "secret"));
        System.out.println("disconnectWifi: " + WifiHelper.disconnectWifi(context));

        // Sends CONNECTED then DISCONNECTED with no detailed state, giving one connect and one
        // disconnect broadcast.
        for (NetworkInfo.State state :
            new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
            context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                                      .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        }
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                                  .putExtra(WifiManager.EXTRA_WIFI_STATE,
                                      WifiManager.WIFI_STATE_ENABLED));
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                                  .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        // Runs the three queued broadcasts; this must happen before cleanup, because nothing is
        // forwarded after cleanup.
        shadowOf(Looper.getMainLooper()).idle();

        WifiHelper.cleanup();
        System.out.println("cleanup: done");
        System.out.println("callbacks received by the native listener:");
        // calls is static and is not cleared here, so it also holds any calls recorded earlier in
        // the same JVM.
        for (String call : ShadowWifiHelper.calls) {
            System.out.println("  " + call);
        }
    }
}
