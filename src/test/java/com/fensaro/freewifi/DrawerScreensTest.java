/*
 * Drives the navigation drawer of HomeActivity under Robolectric and checks what its switches,
 * links and sign-in row change: preferences, services, started activities and the signed-in user.
 * It also checks the settings and about screens on their own. Each drawer test first calls
 * openDrawer, which caches the drawer fragment's root view, so every later findViewById searches
 * only the drawer. Service state is read back through Utility, and service starts and stops
 * through the activity's shadow. The order of clicks therefore decides which intent is next in
 * each queue.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private HomeActivity home;
    private View drawer;

    @Rule
    public final TestRule host = TestHost.rule(true);

    /**
     * The drawer is opened without animation and the looper is idled before the fragment view is
     * fetched, so the drawer is laid out by the time it is searched. Going by these tests, a null
     * email leaves nobody signed in.
     */
    private void openDrawer(String email) throws Exception {
        home = TestHost.openHome(email).get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TestHost.idle();
        drawer = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }


    @Test
    public void serviceAndHotspotSwitchesShowAndChangeTheirState() throws Exception {
        openDrawer(null);
        Switch service = drawer.findViewById(R.id.checkbox_wifi_service);
        assertTrue(service.isChecked());
        // The service switch starts checked, so the first click turns the preference off and must
        // stop WifiScanningService. The second click turns it back on and must start the service
        // again.
        service.performClick();
        assertFalse(Utility.isServiceEnabled(home));
        assertEquals(WifiScanningService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        service.performClick();
        assertTrue(Utility.isServiceEnabled(home));
        assertEquals(WifiScanningService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        Switch hotspot = drawer.findViewById(R.id.checkbox_hotspot);
        // The hotspot switch's state is only checked after the drawer is closed and reopened,
        // which is when it is read back. The test expects it to be unchecked by then.
        hotspot.performClick();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertFalse(hotspot.isChecked());
    }

    @Test
    public void entriesOpenSettingsAboutShareAndRate() throws Exception {
        openDrawer(null);
        assertEquals("Version 3.3.3", ((TextView) drawer.findViewById(R.id.version)).getText().toString());
        drawer.findViewById(R.id.action_settings).performClick();
        assertNotNull(TestHost.nextStarted(home, SettingsActivity.class));
        drawer.findViewById(R.id.about_us).performClick();
        assertNotNull(TestHost.nextStarted(home, AboutUsActivity.class));
        drawer.findViewById(R.id.share_it).performClick();
        // Share goes through a chooser, so only the wrapping intent's action is checked.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        drawer.findViewById(R.id.rate_us).performClick();
        // The rate dialog is added through a fragment transaction, so the looper must idle before
        // its tag can be found.
        TestHost.idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("RATE_US_DIALOG"));
    }

    @Test
    public void signOutAndSignInFlipTheLabel() throws Exception {
        openDrawer("ana@example.com");
        TextView label = drawer.findViewById(R.id.signin);
        assertEquals("Sign out", label.getText().toString());
        // The whole signing row takes the click, not just its label. Signing out clears the auth
        // user, resets the User id to an empty string, flips the label to Sign in and shows a
        // toast.
        drawer.findViewById(R.id.signing_layout).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", User.getInstance().getUserId());
        assertEquals("Sign in", label.getText().toString());
        assertEquals("Signed Out successfully", ShadowToast.getTextOfLatestToast());

        // With nobody signed in, the same row starts sign-in. answerSignIn completes it for
        // another account, and the label returns to Sign out.
        drawer.findViewById(R.id.signing_layout).performClick();
        TestHost.answerSignIn(home, "bo@example.com");
        assertEquals("Sign out", label.getText().toString());
        assertEquals("bo@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void settingsSwitchesKeepTheServiceAndNotificationPreferences() {
        // SettingsActivity is built on its own, not through the drawer. Both switches start on,
        // and each click turns its own preference off.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch service = settings.findViewById(R.id.service_switch);
        Switch notifications = settings.findViewById(R.id.notification_switch);
        assertTrue(service.isChecked());
        assertTrue(notifications.isChecked());
        service.performClick();
        notifications.performClick();
        assertFalse(Utility.isServiceEnabled(settings));
        assertFalse(Utility.isNotifcationEnabled(settings));
    }

    @Test
    public void aboutShowsWhatTheAppDoesAndItsVersion() {
        // The description is found by scanning every text view for its opening words, so this
        // check depends on that text, not on a view id.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version 3.3.3", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(TestHost.findAll(about.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().startsWith("Free WiFi scans")));
    }
}
