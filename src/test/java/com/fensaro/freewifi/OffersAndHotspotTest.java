/*
 * Tests the offers and hotspot tabs of HomeActivity and the standalone hotspot dialog. It covers
 * the video and share counts that raise the user's level, banner loading, and a hotspot form that
 * reads and writes the access point configuration. tab opens home lazily on first use and keeps
 * the controller, so later calls and lifecycle replays reach the same activity.
 * hotspotWithConfiguration stores an AP configuration before the tabs exist, so the form reads it
 * when created. enable fills the name and password fields, presses OK and idles, so toasts and
 * dialogs are in place for the checks.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OffersAndHotspotTest {
    private ActivityController<HomeActivity> controller;

    @Rule
    public final TestRule host = TestHost.rule(true);

    /**
     * Only the first call opens home. hotspotWithConfiguration depends on this, because its
     * configuration must be set before the tabs are created.
     */
    private View tab(int position) throws Exception {
        if (controller == null) {
            controller = TestHost.openHome(null);
        }
        return controller.get().wiFiPagerAdapter.getRegisteredFragment(position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean bannerLoaded(View container) {
        // A banner counts as loaded when the AdView inside the container has exactly one child
        // view.
        return ((AdView) ((LinearLayout) container).getChildAt(0)).getChildCount() == 1;
    }

    @Test
    public void watchedVideoRaisesPointsAndLevel() throws Exception {
        // With 45 connections and no videos the level is Bronze. One watched video must be enough
        // to reach Silver, and the label only refreshes after the activity resumes.
        Utility.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("connections", 45).commit();
        View offers = tab(1);
        assertEquals("Bronze", text(offers, R.id.level_indicator));
        assertTrue(bannerLoaded(offers.findViewById(R.id.adView2)));
        assertTrue(bannerLoaded(offers.findViewById(R.id.adView3)));
        offers.findViewById(R.id.watch).performClick();
        assertEquals(1, Utility.getPreferences(RuntimeEnvironment.getApplication()).getInt("videos", 0));
        controller.pause().stop().restart().start().resume();
        assertEquals("Silver", text(offers, R.id.level_indicator));
        // The level's background must also switch to the silver colour resource.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.silver),
                ((ColorDrawable) offers.findViewById(R.id.level_indicator).getBackground()).getColor());
    }

    @Test
    public void shareCountsOnReturnAndRateOpensTheDialog() throws Exception {
        View offers = tab(1);
        assertEquals("0", text(offers, R.id.count));
        offers.findViewById(R.id.share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // The share count only moves once the chooser has returned and the activity has resumed.
        controller.pause().stop().restart().start().resume();
        assertEquals("1", text(offers, R.id.share_count));
        offers.findViewById(R.id.rate).performClick();
        TestHost.idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("RATE_US_DIALOG"));
    }

    private View hotspotWithConfiguration(String ssid, String key) throws Exception {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = ssid;
        configuration.preSharedKey = key;
        TestHost.wifiManager().setWifiApConfiguration(configuration);
        return tab(3);
    }

    private void enable(View hotspot, String name, String password) {
        ((EditText) hotspot.findViewById(R.id.hotspot_name)).setText(name);
        ((EditText) hotspot.findViewById(R.id.password_text)).setText(password);
        hotspot.findViewById(R.id.ok_button).performClick();
        TestHost.idle();
    }

    @Test
    public void hotspotFormComesFromTheApConfigurationAndAsksForWriteSettings() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Write settings are denied through the app ops shadow. Enabling the hotspot must then
        // prompt for that permission and open the manage write settings screen for a result.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        View hotspot = hotspotWithConfiguration("MyHotspot", "hotspot123");
        assertEquals("MyHotspot", text(hotspot, R.id.hotspot_name));
        assertEquals("hotspot123", text(hotspot, R.id.password_text));
        // A configuration with a key leaves the open hotspot box unchecked.
        assertFalse(((CheckBox) hotspot.findViewById(R.id.open_hotspot)).isChecked());
        assertTrue(bannerLoaded(hotspot.findViewById(R.id.adView)));

        enable(hotspot, "MyHotspot", "hotspot123");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void hotspotEnableChecksNameAndPasswordAndReachesTheApConfiguration() throws Exception {
        View hotspot = hotspotWithConfiguration("MyHotspot", "hotspot123");
        // A name of only spaces is rejected, so the name is trimmed before the empty check. Seven
        // password characters are rejected, while nine are accepted.
        enable(hotspot, "  ", "hotspot123");
        assertEquals("Enter a hotspot name", ShadowToast.getTextOfLatestToast());
        enable(hotspot, "Shared", "short12");
        assertEquals("The password needs at least 8 characters", ShadowToast.getTextOfLatestToast());

        enable(hotspot, "Shared", "longer123");
        WifiConfiguration stored = TestHost.wifiManager().getWifiApConfiguration();
        assertEquals("Shared", stored.SSID);
        assertEquals("longer123", stored.preSharedKey);
        // Valid input reaches the AP configuration, but the test expects the hotspot to still be
        // off afterwards.
        assertFalse(ApManager.isApOn(controller.get()));

        ((CheckBox) hotspot.findViewById(R.id.open_hotspot)).setChecked(true);
        // With the open box checked, the password may be empty, and the stored configuration
        // allows no key management.
        enable(hotspot, "OpenSpot", "");
        stored = TestHost.wifiManager().getWifiApConfiguration();
        assertEquals("OpenSpot", stored.SSID);
        assertTrue(stored.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Cancel while the hotspot is off only reports that it is already off.
        hotspot.findViewById(R.id.cancel_button).performClick();
        assertEquals("Hotspot is already off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotspotWithoutAnApConfigurationStoresTheOneTyped() throws Exception {
        // Even with no earlier AP configuration, the typed values are stored.
        enable(tab(3), "Shared", "longer123");
        assertEquals("Shared", TestHost.wifiManager().getWifiApConfiguration().SSID);
    }

    @Test
    public void hotspotDialogShowsOncePerTagAndClosesFromEitherButton() throws Exception {
        // The dialogs are shown directly on the home screen's fragment manager. A second show
        // under the same tag while the first is still added must not be added. The default name
        // matches the toolbar title.
        FragmentManager fragments = TestHost.openHome(null).get().getSupportFragmentManager();
        HotspotDialogFragment first = HotspotDialogFragment.newInstance();
        first.show(fragments, "hotspot");
        fragments.executePendingTransactions();
        HotspotDialogFragment second = HotspotDialogFragment.newInstance();
        second.show(fragments, "hotspot");
        fragments.executePendingTransactions();
        assertFalse(second.isAdded());
        assertEquals("Free WiFi", text(first.getView(), R.id.hotspot_name));
        // Both OK and Cancel dismiss the dialog. Each is checked after pending transactions run.
        first.getView().findViewById(R.id.ok_button).performClick();
        fragments.executePendingTransactions();
        assertFalse(first.isAdded());

        HotspotDialogFragment third = HotspotDialogFragment.newInstance();
        third.show(fragments, "hotspot");
        fragments.executePendingTransactions();
        third.getView().findViewById(R.id.cancel_button).performClick();
        fragments.executePendingTransactions();
        assertFalse(third.isAdded());
    }
}
