/*
 * Drives WifiManagerBroadCastReceiver and Utility.uploadLastConnected directly, without the
 * service: each scan builds a receiver over the shadow WifiManager and calls onReceive on the test
 * thread, so uploads have happened when it returns. The host rule places the device, so shared
 * networks land under PLACE, split into free and protected. The sink keeps each batch of results
 * reported as a completed scan, letting a test count scans.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    /**
     * One entry per scanCompleted call, in order.
     */
    private final List<ArrayList<ScanResult>> completed = new ArrayList<>();
    /**
     * Only scanCompleted is recorded; the other two callbacks are ignored.
     */
    private final ResultProcessingInterface sink = new ResultProcessingInterface() {
        @Override
        public void notifyDataSetChanged() {
        }

        @Override
        public void scanCompleted(ArrayList<ScanResult> results) {
            completed.add(results);
        }

        @Override
        public void isConnecting(boolean connecting) {
        }
    };

    @Rule
    public final TestRule host = TestHost.rule(true);

    private void broadcastScan(List<ScanResult> results) {
        shadowOf(TestHost.wifiManager()).setScanResults(new ArrayList<>(results));
        // A new receiver per scan means no state is carried between scans inside the receiver
        // itself.
        new WifiManagerBroadCastReceiver(TestHost.wifiManager(), sink, false)
                .onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Test
    public void scanSharesEachNewOpenNetworkOnce() {
        // Park's empty capabilities still count as open, so the three open networks are shared and
        // the WPA2 Home is not.
        broadcastScan(Arrays.asList(
                TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40),
                TestHost.scan("Library", "00:00:00:00:00:02", "[ESS]", -50),
                TestHost.scan("Park", "00:00:00:00:00:03", "", -60),
                TestHost.scan("Home", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -30)));
        Map<?, ?> free = (Map<?, ?>) TestHost.read(TestHost.PLACE + "/free");
        assertEquals(3, free.size());
        Map<?, ?> cafe = (Map<?, ?>) free.get("00:00:00:00:00:01");
        assertEquals("Cafe", cafe.get("SSID"));
        // The address is stored as the Location's fields, so latitude is read from its mLatitude
        // key and compared within 1e-9.
        assertEquals(TestHost.LATITUDE, ((Number) ((Map<?, ?>) cafe.get("address")).get("mLatitude")).doubleValue(), 1e-9);
        assertNull(TestHost.read(TestHost.PLACE + "/protected"));
        assertEquals(1, completed.size());

        // With the networks node wiped, a second scan of Cafe must write nothing back, proving a
        // network is shared only once.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("networks").setValue(null);
        broadcastScan(Arrays.asList(TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40)));
        assertNull(TestHost.read("networks"));
    }

    @Test
    public void scanOfMoreThanTenOpenNetworksSharesThemAll() {
        List<ScanResult> results = new ArrayList<>();
        // i runs from 10 to 32, giving 23 networks with distinct two-digit BSSID endings and
        // levels from -50 to -72 dBm.
        for (int i = 10; i < 33; i++) {
            results.add(TestHost.scan("Open" + i, "00:00:00:00:00:" + i, "[ESS]", -40 - i));
        }
        broadcastScan(results);
        // All 23 arrive, so the upload is not cut at ten networks.
        assertEquals(23, ((Map<?, ?>) TestHost.read(TestHost.PLACE + "/free")).size());
    }

    @Test
    public void lastConnectedUploadCountsEachConnection() throws Exception {
        ScanResult home = TestHost.scan("Home", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -30);
        Location location = Utility.getInstance().getLastKnownLocation();
        // A zone where it is now about 15:00, so the stored time must read as an afternoon hour.
        TimeZone zone = TimeZone.getDefault();
        // Picks the zone where it is now about 15:00: at 03 UTC the offset is 12 and the zone
        // GMT+12:00; at 00 UTC it would be 15, past 14, so 24 is taken off to give GMT-09:00.
        int offset = 15 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        try {
            Utility.uploadLastConnected(home, location, "secret123");
        } finally {
            TimeZone.setDefault(zone);
        }
        String node = TestHost.PLACE + "/protected/00:00:00:00:00:04";
        assertEquals(1L, TestHost.read(node + "/count"));
        assertEquals("secret123", TestHost.read(node + "/passWord"));
        // The time is stored as day-month-year and a 24-hour clock; 16 is allowed in case the hour
        // rolls over during the test.
        assertTrue(((String) TestHost.read(node + "/lastConnected")).matches("\\d\\d-\\d\\d-\\d{4} 1[5-6]:\\d\\d:\\d\\d"));
        Utility.uploadLastConnected(home, location, "secret123");
        // A second upload of the same network raises its count to 2 rather than writing a new
        // node.
        assertEquals(2L, TestHost.read(node + "/count"));
    }

    @Test
    public void uploadWithoutLocationQueuesNothing() throws Exception {
        // With no location there is no place to store the network under, so nothing is written.
        Utility.uploadLastConnected(TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40), null, "");
        assertNull(TestHost.read("networks"));
    }
}
