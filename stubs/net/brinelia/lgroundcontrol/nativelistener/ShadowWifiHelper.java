// Stand-in for the app's native listener, which lives in the app's native code outside this
// project. A Robolectric shadow of WifiHelper: it implements the four native callbacks and records
// each call, with the pointer it carried and its arguments, in the order they arrive.
package net.brinelia.lgroundcontrol.nativelistener;

import java.util.ArrayList;
import java.util.List;

import net.brinelia.lgroundcontrol.wifihelper.WifiHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WifiHelper.class)
public class ShadowWifiHelper {
    /** Each callback received, as "name(pointer, arguments...)". */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeOnWifiConnected(
        long nativeCallbackPtr, String ssid, String bssid, int rssi) {
        calls.add("nativeOnWifiConnected(" + nativeCallbackPtr + ", " + ssid + ", " + bssid + ", "
                  + rssi + ")");
    }

    @Implementation
    protected static void nativeOnWifiDisconnected(long nativeCallbackPtr, String ssid) {
        calls.add("nativeOnWifiDisconnected(" + nativeCallbackPtr + ", " + ssid + ")");
    }

    @Implementation
    protected static void nativeOnWifiStateChanged(long nativeCallbackPtr, int wifiState) {
        calls.add("nativeOnWifiStateChanged(" + nativeCallbackPtr + ", " + wifiState + ")");
    }

    @Implementation
    protected static void nativeOnSupplicantStateChanged(
        long nativeCallbackPtr, boolean connected) {
        calls.add("nativeOnSupplicantStateChanged(" + nativeCallbackPtr + ", " + connected + ")");
    }
}
