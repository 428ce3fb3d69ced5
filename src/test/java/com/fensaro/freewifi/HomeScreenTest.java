/*
 * Exercises HomeActivity's start-up and toolbar: the tab titles, the drawer, turning Wi-Fi on, the
 * login bar, the rating prompt, the action-bar service switch and the ad-free purchase. Screens
 * are opened through TestHost.openHome, with an email to start signed in or null to start signed
 * out. Effects are read from Robolectric shadows of the Wi-Fi manager, work manager, package
 * manager, dialogs and toasts. The rating tests share secondLaunchRatingDialog, which relies on
 * the prompt staying hidden on the first launch and appearing on the second. The menu helper idles
 * before every read, so the toolbar reflects the latest menu rebuild.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule
    public final TestRule host = TestHost.rule(true);

    @Test
    public void opensWithTabsDrawerAndWifiOnAndQueuesTheWorker() throws Exception {
        // Wi-Fi is switched off first, so the later check proves that opening the home screen
        // turns it on.
        TestHost.wifiManager().setWifiEnabled(false);
        HomeActivity home = TestHost.openHome("ana@example.com").get();
        assertEquals("Free WiFi", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        String[] titles = {"All", "Offers", "Favourites", "Share WiFi"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertNotNull(((DrawerLayout) home.findViewById(R.id.drawer_layout)).findViewById(R.id.navigation_drawer));
        assertTrue(TestHost.wifiManager().isWifiEnabled());
        // With a signed-in user, the login bar is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.loginview).getVisibility());
        // A second HomeActivity is created before the work is counted, and the count must stay at
        // one. Repeated launches must therefore not queue MyWorker twice under its class-name tag.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(1, TestHost.workManager().getWorkInfosByTag(MyWorker.class.getName()).get().size());
    }

    @Test
    public void loginBarSignsInAndHides() throws Exception {
        HomeActivity home = TestHost.openHome(null).get();
        View loginView = home.findViewById(R.id.loginview);
        assertEquals(View.VISIBLE, loginView.getVisibility());
        // Tapping the bar starts sign-in. Once it is answered, the bar hides, the User singleton
        // holds an id, and the users/<id> record stores the part of the email before the @ as the
        // name.
        loginView.performClick();
        TestHost.answerSignIn(home, "ana@example.com");
        assertEquals(View.GONE, loginView.getVisibility());
        assertFalse(User.getInstance().getUserId().isEmpty());
        assertEquals("ana", ((Map<?, ?>) TestHost.read("users/" + User.getInstance().getUserId())).get("name"));
    }

    private RatingDialog secondLaunchRatingDialog() throws Exception {
        TestHost.openHome(null).get();
        // No dialog may exist after the first launch, so the later getLatestDialog can only return
        // the prompt from the second launch.
        assertNull(ShadowDialog.getLatestDialog());
        TestHost.openHome(null).get();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void highRatingOpensStoreAndRecordsIt() throws Exception {
        // A store activity is registered for the market URI so that the package manager can
        // resolve it and the high-rating path has something to launch.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fensaro.freewifi"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        RatingDialog dialog = secondLaunchRatingDialog();
        // Four stars take the store branch. The test expects a market intent, the rate flag set in
        // preferences and the dialog dismissed.
        TestHost.findAll(dialog.getWindow().getDecorView(), RatingBar.class).get(0).setRating(4);
        assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());
        assertTrue(Utility.getPreferences(RuntimeEnvironment.getApplication()).getBoolean("rate", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lowRatingRecordsItAndThanks() throws Exception {
        RatingDialog dialog = secondLaunchRatingDialog();
        // Two stars take the other branch. The rate flag is still set, so the prompt is not shown
        // again, and a thank-you toast appears instead of the store.
        TestHost.findAll(dialog.getWindow().getDecorView(), RatingBar.class).get(0).setRating(2);
        assertTrue(Utility.getPreferences(RuntimeEnvironment.getApplication()).getBoolean("rate", false));
        assertEquals("Thanks for letting us know your ratings", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratedUserGetsNoRatingDialog() throws Exception {
        // Setting the rate flag before both launches must suppress the prompt that the second
        // launch would otherwise show.
        Utility.setRate(RuntimeEnvironment.getApplication());
        TestHost.openHome(null).get();
        TestHost.openHome(null).get();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Idles first so that any pending menu rebuild is applied. The ad-free tests call this again
     * after each change instead of keeping an old menu.
     */
    private static Menu menu(HomeActivity home) {
        TestHost.idle();
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void actionBarSwitchStopsAndStartsTheService() throws Exception {
        HomeActivity home = TestHost.openHome(null).get();
        Menu menu = menu(home);
        Switch serviceSwitch = menu.findItem(R.id.checkbox_wifi_service).getActionView().findViewById(R.id.switchForActionBar);
        assertTrue(serviceSwitch.isChecked());
        // setChecked is used instead of a click, so the switch's change listener alone must update
        // the preference and stop the service.
        serviceSwitch.setChecked(false);
        assertFalse(Utility.isServiceEnabled(home));
        assertEquals(WifiScanningService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        serviceSwitch.setChecked(true);
        assertTrue(Utility.isServiceEnabled(home));
    }

    @Test
    public void adFreeItemStaysUnpaidWithoutAPurchase() throws Exception {
        HomeActivity home = TestHost.openHome("ana@example.com").get();
        Menu menu = menu(home);
        assertTrue(menu.findItem(R.id.adblocker).isVisible());
        // With no purchase queued, the click leaves the user not ad-free and the ad-free item
        // still visible.
        menu.findItem(R.id.adblocker).getActionView().performClick();
        assertFalse(User.getInstance().isAdBlocking());
        assertTrue(menu(home).findItem(R.id.adblocker).isVisible());
    }

    @Test
    public void purchaseMakesTheUserAdFreeAndStopsAds() throws Exception {
        HomeActivity home = TestHost.openHome("ana@example.com").get();
        // A purchased order for the ad-free product is queued before the click, so the billing
        // flow completes with it.
        BillingClient.setTestPurchase(new Purchase("free_wifi_adblocker_new", "GPA.1234", "token", Purchase.PurchaseState.PURCHASED));
        menu(home).findItem(R.id.adblocker).getActionView().performClick();
        assertTrue(User.getInstance().isAdBlocking());
        // The order id is saved under the user's record, which is what a later sign-in reads back.
        assertEquals("GPA.1234", TestHost.read("users/" + User.getInstance().getUserId() + "/orderId"));
        assertFalse(menu(home).findItem(R.id.adblocker).isVisible());
        // A fresh HomeActivity must not load banners. The AdView in the offers tab has no
        // children, while elsewhere a loaded banner shows exactly one child.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.widget.LinearLayout banners = next.wiFiPagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.adView2);
        assertEquals(0, ((AdView) banners.getChildAt(0)).getChildCount());

        // the purchase recorded for the account is read back after signing in again
        User.getInstance().signout();
        // Signing out drops the ad-free flag locally, so only the stored order can restore it when
        // the same account signs in again.
        assertFalse(User.getInstance().isAdBlocking());
        TestHost.openHome("ana@example.com").get();
        assertTrue(User.getInstance().isAdBlocking());
    }
}
