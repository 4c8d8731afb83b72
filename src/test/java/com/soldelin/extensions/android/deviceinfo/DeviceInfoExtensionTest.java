/*
 * Calls the device info extension's functions through an AirHost context on a Robolectric device.
 * The tests set up its networks, battery broadcasts, display qualifiers and build values. Results
 * are compared as the string form of the returned objects, whose type names start with TYPE, and
 * events are counted by name per host. Receiver registrations outlive a test, so each test ends by
 * unregistering both kinds. One test shows that a newly created context takes over the events of
 * registrations made through an earlier one.
 */
package com.soldelin.extensions.android.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AirHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExtensionTest {

    /**
     * Package prefix of the type names in the returned objects' string forms.
     */
    private static final String TYPE = "com.soldelin.extensions.deviceinfo.";

    private AirHost host;
    private Context device;

    @Before
    public void createContext() {
        host = new AirHost(new DeviceInfoExtension());
        // The application context; broadcasts sent through it reach the extension's receivers.
        device = RuntimeEnvironment.getApplication();
    }

    @After
    public void unregister() {
        // the registrations are static: leave none behind for the next test
        host.call("unregisterNetworkChange");
        host.call("unregisterBatteryChange");
    }

    /**
     * Subtype 0, always available, and connected only when the state is CONNECTED. Type name and
     * reason have no setters, so reflection writes the private fields mTypeName and mReason.
     */
    private static NetworkInfo network(int type, String typeName, NetworkInfo.DetailedState state, String reason) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        ReflectionHelpers.setField(network, "mReason", reason);
        return network;
    }

    /** The device's network of each type given; the last one given is the active one. */
    private void setNetworks(NetworkInfo... networks) {
        ConnectivityManager connectivity = (ConnectivityManager) device.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the shadow's default networks so only those given exist.
        shadowOf(connectivity).clearAllNetworks();
        for (NetworkInfo network : networks) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        }
        // At least one network must be given, since the last one is read here.
        shadowOf(connectivity).setActiveNetworkInfo(networks[networks.length - 1]);
    }

    private void batteryBroadcast(int level, int scale, int temperature) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        // Sticky, so the last battery intent stays available to receivers registered afterwards;
        // idle runs the main looper so registered receivers get it before counting.
        device.sendStickyBroadcast(battery);
        AirHost.idle();
    }

    @Test
    public void networkStatusReportsTheLastConnectedNetworkAndWhetherItIsMetered() {
        setNetworks(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED, "roaming"),
                network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED, null),
                network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", NetworkInfo.DetailedState.DISCONNECTED, "unplugged"));
        String status = host.call("getNetworkStatus").toString();
        assertEquals(TYPE + "NetworkStatus(true, " + TYPE + "NetworkInfo(\"WIFI\", \"CONNECTED\", true, true, false, null), false)", status);

        setNetworks(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.DISCONNECTED, null),
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTED, "roaming"));
        status = host.call("getNetworkStatus").toString();
        assertEquals(TYPE + "NetworkStatus(true, " + TYPE + "NetworkInfo(\"MOBILE\", \"CONNECTED\", true, true, false, \"roaming\"), true)", status);
    }

    @Test
    public void networkStatusWithoutAConnectedNetworkHasNoNetworkInfo() {
        setNetworks(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED, null),
                network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.DISCONNECTED, null));

        assertEquals(TYPE + "NetworkStatus(false, null, false)", host.call("getNetworkStatus").toString());
    }

    @Test
    public void networkChangeEventsArriveOnlyWhileRegistered() {
        host.call("registerNetworkChange");
        device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AirHost.idle();
        assertEquals(1, host.events("NETWORK_CHANGE").size());

        host.call("unregisterNetworkChange");
        device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AirHost.idle();
        assertEquals(1, host.events("NETWORK_CHANGE").size());
    }

    @Test
    public void registeringTwiceAddsTheReceiverOnceAndUnregisteringWhenNotRegisteredIsIgnored() {
        host.call("unregisterNetworkChange");
        host.call("registerNetworkChange");
        host.call("registerNetworkChange");
        device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AirHost.idle();

        assertEquals(1, host.events("NETWORK_CHANGE").size());
    }

    @Test
    public void aNewContextTakesOverStandingRegistrationsAndDisposeEndsThem() {
        host.call("registerNetworkChange");
        host.call("registerBatteryChange");
        AirHost second = new AirHost(new DeviceInfoExtension());
        device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AirHost.idle();
        assertEquals(1, second.events("NETWORK_CHANGE").size());
        assertTrue(host.events("NETWORK_CHANGE").isEmpty());

        second.call("unregisterNetworkChange");
        second.context.dispose();
        device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        batteryBroadcast(50, 100, 280);
        assertEquals(1, second.events("NETWORK_CHANGE").size());
        assertTrue(second.events("BATTERY_CHANGE").isEmpty());
    }

    @Test
    public void batteryStatusIsMinusOneUntilTheDeviceSendsOneThenAFractionOfTheScale() {
        // Before any battery broadcast both level and temperature read as -1.
        assertEquals(TYPE + "BatteryStatus(-1.0, -1)", host.call("getBatteryStatus").toString());

        batteryBroadcast(57, 100, 285);

        // 57 of scale 100 gives the fraction 0.57 computed as a float: the expected text widens
        // 0.57f to double, not the double 0.57.
        assertEquals(TYPE + "BatteryStatus(" + (double) 0.57f + ", 285)", host.call("getBatteryStatus").toString());
    }

    @Test
    public void batteryChangeEventsArriveOnlyWhileRegisteredAndNotForTheOneOffRead() {
        batteryBroadcast(80, 200, 300);
        host.call("getBatteryStatus");
        assertTrue(host.events("BATTERY_CHANGE").isEmpty());

        host.call("registerBatteryChange");
        int before = host.events("BATTERY_CHANGE").size();
        batteryBroadcast(79, 200, 301);
        assertEquals(before + 1, host.events("BATTERY_CHANGE").size());

        host.call("unregisterBatteryChange");
        batteryBroadcast(78, 200, 302);
        assertEquals(before + 1, host.events("BATTERY_CHANGE").size());
        assertEquals(TYPE + "BatteryStatus(" + (double) 0.39f + ", 302)", host.call("getBatteryStatus").toString());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void displayMetricsComeFromTheActivitysDisplay() {
        // xhdpi means density 2.0 and 320 dpi, so the 400 by 800 dp screen is 800 by 1600 pixels,
        // the last two values.
        assertEquals(TYPE + "DisplayMetrics(2.0, 320, 2.0, 320.0, 320.0, 800, 1600)",
                host.call("getDisplayMetrics").toString());
    }

    @Test
    public void hardwareInfoComesFromTheDevicesBuildValues() {
        // ShadowBuild writes the Build fields that the extension reports in this order.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        ShadowBuild.setDevice("acme7");
        ShadowBuild.setVersionRelease("15");

        assertEquals(TYPE + "HardwareInfo(\"Acme\", \"Phone 7\", \"acme7\", \"15\", 35)",
                host.call("getHardwareInfo").toString());
    }

    @Test
    public void memoryInfoIsTheUsedJavaHeap() {
        String info = host.call("getMemoryInfo").toString();

        // Parses the number between "MemoryInfo(" and the closing parenthesis. Heap use changes
        // between calls, so only a range is checked: above zero and at most the runtime's total
        // memory.
        double used = Double.parseDouble(info.substring((TYPE + "MemoryInfo(").length(), info.length() - 1));
        assertTrue(used > 0 && used <= Runtime.getRuntime().totalMemory());
    }

    @Test
    public void defaultUserAgentIsTheWebViewsUserAgent() {
        // Taken from a new WebView on the same device; the returned string form wraps it in
        // quotes.
        String expected = new WebView(device).getSettings().getUserAgentString();

        assertEquals("\"" + expected + "\"", host.call("getDefaultUserAgent").toString());
    }
}
