/*
 * Checks the network list tabs of HomeActivity: how scan results, the connected network, local
 * favourites and networks shared by others become rows, and what tapping a row or its star does.
 * Favourites live in WiFiDBHelper, and shared networks in the realtime database. connectedTo and
 * scan feed the Wi-Fi manager's shadow, broadcast SCAN_RESULTS_AVAILABLE_ACTION and idle so the
 * list rebuilds. Rows are looked up through TestHost by tab index: tab 0 holds all networks and
 * tab 2 the favourites. lastEnabled maps the shadow's last enabled network id back to its
 * configuration, so tap tests can inspect what was joined.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {
    private HomeActivity home;

    @Rule
    public final TestRule host = TestHost.rule(true);

    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(TestHost.wifiManager()).setConnectionInfo(info);
    }

    /**
     * Setting scan results changes nothing until the broadcast arrives and the looper idles.
     */
    private void scan(ScanResult... results) {
        shadowOf(TestHost.wifiManager()).setScanResults(new ArrayList<>(Arrays.asList(results)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestHost.idle();
    }

    private void openHomeAndScan(String email) throws Exception {
        // Far away is a favourite the scan never sees, so it covers a favourite out of range.
        // Library is a favourite that is in range.
        new WiFiDBHelper(RuntimeEnvironment.getApplication()).insertFavourite("Far away");
        new WiFiDBHelper(RuntimeEnvironment.getApplication()).insertFavourite("Library");
        connectedTo("Cafe");
        home = TestHost.openHome(email).get();
        // Cafe and Library carry only [ESS] and count as open, while Home's WPA2 flag makes it
        // protected.
        scan(TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40),
                TestHost.scan("Library", "00:00:00:00:00:02", "[ESS]", -50),
                TestHost.scan("Home", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -30));
    }

    /**
     * A network counts as a favourite when its lookup cursor has at least one row. The cursor is
     * closed before the result is returned.
     */
    private static boolean isFavourite(String ssid) {
        Cursor cursor = new WiFiDBHelper(RuntimeEnvironment.getApplication()).getData(ssid);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    @Test
    public void scanShowsOpenProtectedConnectedAndFavouriteRows() throws Exception {
        openHomeAndScan(null);
        // The four rows are the three scanned networks plus the out-of-range favourite, which
        // shows empty details. The favourites tab lists the two stored favourites.
        assertEquals(4, TestHost.rows(home, 0).size());
        View cafe = TestHost.row(home, 0, "Cafe");
        assertEquals("Open · Connected", TestHost.text(cafe, R.id.status));
        assertEquals("Protected", TestHost.text(TestHost.row(home, 0, "Home"), R.id.status));
        // A filled star marks a stored favourite, and a hollow star marks any other network.
        assertEquals("★", TestHost.text(TestHost.row(home, 0, "Library"), R.id.favourite_star));
        assertEquals("☆", TestHost.text(cafe, R.id.favourite_star));
        View far = TestHost.row(home, 0, "Far away");
        assertEquals("", TestHost.text(far, R.id.details));
        assertEquals(2, TestHost.rows(home, 2).size());
        assertNotNull(TestHost.row(home, 2, "Far away"));
    }

    @Test
    public void withoutLocationPermissionThePromptOpensTheAppSettings() throws Exception {
        // With fine location denied, the all tab hides its list and shows a prompt. The prompt's
        // button opens this app's details page in system settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = TestHost.openHome(null).get();
        View list = home.wiFiPagerAdapter.getRegisteredFragment(0).getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.provide_permission_text).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.wifi_recycled_view).getVisibility());
        list.findViewById(R.id.provide_permission).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fensaro.freewifi", settings.getData().toString());
    }

    @Test
    public void sharePromptCountsAShareOnReturnAndShowsCountersAndLevel() throws Exception {
        SharedPreferences preferences = Utility.getPreferences(RuntimeEnvironment.getApplication());
        // Seven connections are stored before opening, so the all tab's counter shows 7 and its
        // level shows Bronze. The share prompt appears there but is gone in the favourites tab.
        preferences.edit().putInt("connections", 7).commit();
        ActivityController<HomeActivity> controller = TestHost.openHome(null);
        View list = controller.get().wiFiPagerAdapter.getRegisteredFragment(0).getView();
        assertEquals("7", ((TextView) list.findViewById(R.id.count)).getText().toString());
        assertEquals("Bronze", ((TextView) list.findViewById(R.id.level_indicator)).getText().toString());
        assertEquals(View.GONE, controller.get().wiFiPagerAdapter.getRegisteredFragment(2).getView().findViewById(R.id.share_prompt).getVisibility());
        list.findViewById(R.id.share_prompt).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // A share is only counted when the activity comes back to the foreground, so after the
        // chooser the controller replays pause, stop, restart, start and resume.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, preferences.getInt("shares", 0));
    }

    @Test
    public void starUnstarAndUndoKeepTheFavouriteInTheDatabase() throws Exception {
        openHomeAndScan(null);
        // Starring Cafe in the all tab stores it and adds it to the favourites tab. Unstarring it
        // there deletes it, removes the row and shows a snackbar whose action puts it back.
        TestHost.row(home, 0, "Cafe").findViewById(R.id.favourite_star).performClick();
        assertTrue(isFavourite("Cafe"));
        assertNotNull(TestHost.row(home, 2, "Cafe"));

        TestHost.row(home, 2, "Cafe").findViewById(R.id.favourite_star).performClick();
        assertFalse(isFavourite("Cafe"));
        assertNull(TestHost.row(home, 2, "Cafe"));
        // The snackbar appears after a posted step, so the looper idles before its text view is
        // searched.
        TestHost.idle();
        TextView message = TestHost.findAll(home.getWindow().getDecorView(), TextView.class).stream()
                .filter(v -> v.getId() == com.google.android.material.R.id.snackbar_text).findFirst().get();
        assertEquals("Removed Cafe", message.getText().toString());
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(isFavourite("Cafe"));
        assertEquals("★", TestHost.text(TestHost.row(home, 2, "Cafe"), R.id.favourite_star));
    }

    @Test
    public void sharedNetworksNearTheDeviceJoinTheListWithTheirDistance() throws Exception {
        // Three shared networks are written near the device: Office is protected with a password,
        // Locked is protected without one, and Station is free. Only Office and Station are
        // expected in the list.
        Map<String, Object> address = new HashMap<>();
        // A difference of 0.01 degree of latitude is about 1.11 km, which is the distance the
        // Office row must print.
        address.put("mLatitude", TestHost.LATITUDE + 0.01);
        address.put("mLongitude", TestHost.LONGITUDE);
        Map<String, Object> shared = new HashMap<>();
        shared.put("SSID", "Office");
        shared.put("passWord", "office123");
        shared.put("name", "bo");
        shared.put("lastConnected", "01-12-2026 10:00:00");
        shared.put("address", address);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(TestHost.PLACE + "/protected/00:00:00:00:00:09").setValue(shared);
        // The same map is changed and written again, so the password is removed before Locked and
        // stays absent for Station.
        shared.remove("passWord");
        shared.put("SSID", "Locked");
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(TestHost.PLACE + "/protected/00:00:00:00:00:08").setValue(shared);
        shared.put("SSID", "Station");
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(TestHost.PLACE + "/free/00:00:00:00:00:07").setValue(shared);

        home = TestHost.openHome("ana@example.com").get();
        // The realtime database answers off the main thread, so this polls up to 500 times at 10
        // ms, about five seconds, until mapFromRtDb holds at least two entries.
        for (int i = 0; i < 500 && home.mapFromRtDb.size() < 2; i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        // A scan is still needed to rebuild the list, and the shared networks join it even though
        // only Cafe is in range.
        scan(TestHost.scan("Cafe", "00:00:00:00:00:01", "[ESS]", -40));
        View office = TestHost.row(home, 0, "Office");
        assertEquals("Protected", TestHost.text(office, R.id.status));
        // The details text joins the distance and a last-connected line, which names the sharer,
        // with a newline.
        assertEquals("1.11 km away\nLast connected 01-12-2026 10:00:00 by bo", TestHost.text(office, R.id.details));
        assertEquals("Open", TestHost.text(TestHost.row(home, 0, "Station"), R.id.status));
        assertNull(TestHost.row(home, 0, "Locked"));
    }

    private static WifiConfiguration lastEnabled() {
        // The shadow reports the last enabled network as a pair whose first item is the network
        // id. That id is matched against the configured networks, and null is returned when none
        // matches.
        int id = shadowOf(TestHost.wifiManager()).getLastEnabledNetwork().first;
        for (WifiConfiguration configuration : TestHost.wifiManager().getConfiguredNetworks()) {
            if (configuration.networkId == id) {
                return configuration;
            }
        }
        return null;
    }

    @Test
    public void tapConnectsOpenAndRecordsItForTheService() throws Exception {
        openHomeAndScan(null);
        // Tapping an open network that is not connected enables a configuration whose SSID is
        // quoted. It records the tap and the SSID in preferences for the service to read.
        TestHost.row(home, 0, "Library").performClick();
        assertEquals("\"Library\"", lastEnabled().SSID);
        SharedPreferences preferences = Utility.getPreferences(home);
        assertTrue(preferences.getBoolean("isConnectedByTap", false));
        assertEquals("Library", preferences.getString("connectedSSID", ""));
    }

    @Test
    public void tapOnTheConnectedNetworkDisconnects() throws Exception {
        openHomeAndScan(null);
        // Tapping the connected network disconnects it: the disconnect is flagged in preferences,
        // and the row drops to plain Open.
        TestHost.row(home, 0, "Cafe").performClick();
        SharedPreferences preferences = Utility.getPreferences(home);
        assertTrue(preferences.getBoolean("isDisconnectedByTap", false));
        assertEquals("Cafe", preferences.getString("connectedSSID", ""));
        assertEquals("Open", TestHost.text(TestHost.row(home, 0, "Cafe"), R.id.status));
    }

    @Test
    public void tapOnProtectedAsksThePasswordAndSharesIt() throws Exception {
        openHomeAndScan("ana@example.com");
        // A protected network asks for a password. After OK, the enabled configuration holds the
        // quoted key, and the password is shared under the place's protected node, keyed by BSSID,
        // with the sharer's name and a count of 1.
        TestHost.row(home, 0, "Home").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestHost.findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("homepass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("\"homepass1\"", lastEnabled().preSharedKey);
        Map<?, ?> shared = (Map<?, ?>) TestHost.read(TestHost.PLACE + "/protected/00:00:00:00:00:04");
        assertEquals("homepass1", shared.get("passWord"));
        assertEquals("ana", shared.get("name"));
        assertEquals(1L, shared.get("count"));
    }
}
