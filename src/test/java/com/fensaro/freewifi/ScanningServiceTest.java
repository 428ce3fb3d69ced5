/*
 * Exercises WifiScanningService end to end under Robolectric: start builds and starts the service
 * with its permission extra, scanAndConnect feeds scan results through a real broadcast, drains
 * the service's own looper and then the main looper, and reports which network WifiManager last
 * enabled. The tests check the pick among open, protected, tapped and favourite networks, the
 * counts written to preferences and the realtime database, and that repeat starts and destroy
 * leave one or no receiver and worker. The shared controller lets a test send further start
 * commands or destroy the service it started.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanningServiceTest {
    /**
     * Cafe and Park are open, while Home is WPA2-protected and has the strongest signal (-30 dBm),
     * so a pick of Cafe shows a protected network is passed over even when it is strongest.
     */
    private static final ScanResult CAFE = TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40);
    private static final ScanResult PARK = TestHost.scan("Park", "00:00:00:00:00:03", "[ESS]", -70);
    private static final ScanResult HOME = TestHost.scan("Home", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -30);
    /**
     * Set by each start call so a test can send another startCommand or destroy the same service.
     */
    private ServiceController<WifiScanningService> controller;

    /**
     * Before each test this resets the host and places the device, so a location and geocoded
     * address exist for the uploads.
     */
    @Rule
    public final TestRule host = TestHost.rule(true);

    private WifiScanningService start() {
        // The "location permission" extra is read by the service; without it the service would
        // start as if permission were missing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WifiScanningService.class).putExtra("location permission", true);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(WifiScanningService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** A scan reaches the service's receiver; its results are handled after the service's delay. */
    private String scanAndConnect(WifiScanningService service, ScanResult... results) {
        // The shadow is given a fresh mutable list so the service sees exactly these results in
        // this order.
        shadowOf(TestHost.wifiManager()).setScanResults(new ArrayList<>(Arrays.asList(results)));
        // The configured-network count before the scan is how a connection attempt is detected: a
        // new configuration means the service tried to join.
        int before = TestHost.wifiManager().getConfiguredNetworks().size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The receiver posts to the service's handler, whose looper is not the main one, so it
        // must be idled on its own.
        shadowOf(service.handler.getLooper()).idle();
        // Six seconds of main-looper time is enough to run work the service schedules after its
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        if (TestHost.wifiManager().getConfiguredNetworks().size() == before) {
            return null;
        }
        // getLastEnabledNetwork gives a pair whose first item is the network id, matched below to
        // its configuration.
        int id = shadowOf(TestHost.wifiManager()).getLastEnabledNetwork().first;
        for (WifiConfiguration configuration : TestHost.wifiManager().getConfiguredNetworks()) {
            if (configuration.networkId == id) {
                // SSIDs come back in quotes as WifiConfiguration stores them, hence the expected
                // "\"Cafe\"".
                return configuration.SSID;
            }
        }
        return null;
    }

    @Test
    public void connectsToTheBestOpenNetworkAndCountsIt() {
        WifiScanningService service = start();
        // The service has to call startForeground; this checks the text of the notification it
        // shows.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Looking for free Wi-Fi", shadowOf(notification).getContentText().toString());

        // Cafe is listed last so the pick cannot be the first result by chance.
        assertEquals("\"Cafe\"", scanAndConnect(service, PARK, HOME, CAFE));
        // One successful connection adds one to the "connections" preference and one to the free
        // network's count under its BSSID.
        assertEquals(1, Utility.getPreferences(service).getInt("connections", 0));
        assertEquals(1L, TestHost.read(TestHost.PLACE + "/free/00:00:00:00:00:01/count"));

        controller.destroy();
        // After destroy the service must no longer report itself enabled.
        assertFalse(Utility.isServiceEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void tappedNetworkWinsAndOneDisconnectedByTapIsPassedOver() {
        WifiScanningService service = start();
        // Park is marked as connected by tap, so it must win over the stronger Cafe.
        Utility.getPreferences(service).edit().putBoolean("isConnectedByTap", true).putString("connectedSSID", "Park").commit();
        assertEquals("\"Park\"", scanAndConnect(service, CAFE, PARK));

        Utility.getPreferences(service).edit().putBoolean("isConnectedByTap", false)
                .putBoolean("isDisconnectedByTap", true).putString("connectedSSID", "Cafe").commit();
        // An empty WifiInfo makes the device look disconnected, so the service chooses again;
        // Cafe, dropped by tap, must be passed over in favour of the weaker Park.
        shadowOf(TestHost.wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals("\"Park\"", scanAndConnect(service, CAFE, PARK));
    }

    @Test
    public void favouriteWinsOverAStrongerOpenNetworkAndAProtectedConnectionStays() {
        // Park becomes a favourite before the service starts, so it must beat Cafe's -40 dBm
        // against its own -70.
        new WiFiDBHelper(RuntimeEnvironment.getApplication()).insertFavourite("Park");
        WifiScanningService service = start();
        assertEquals("\"Park\"", scanAndConnect(service, PARK, CAFE));

        WifiInfo info = ShadowWifiInfo.newInstance();
        // Connected to the protected Home, the service must leave the connection alone even though
        // open Cafe is in view, so no configuration is added and null comes back.
        shadowOf(info).setSSID("Home");
        shadowOf(TestHost.wifiManager()).setConnectionInfo(info);
        assertNull(scanAndConnect(service, CAFE, HOME));
    }

    @Test
    public void aSecondStartAddsNoReceiverOrWorkerAndDestroyReleasesBoth() throws Exception {
        Utility.toggleNotifactionPrefs(RuntimeEnvironment.getApplication(), false);
        WifiScanningService service = start();
        // A second start command, with start id 2, must not register another receiver or enqueue
        // another worker.
        controller.startCommand(0, 2);
        assertEquals(1, receivers());
        // get() waits on the WorkManager future; work is tagged with MyWorker's class name.
        assertEquals(1, TestHost.workManager().getWorkInfosByTag(MyWorker.class.getName()).get().size());

        // The thread is captured before destroy so the test can check that its looper was quit.
        Thread thread = service.handler.getLooper().getThread();
        controller.destroy();
        // Waits up to five seconds for the handler thread to end.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(0, receivers());
    }

    /**
     * Counts only this app's scan receivers among all receivers registered on the application.
     */
    private static long receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof WifiManagerBroadCastReceiver).count();
    }
}
