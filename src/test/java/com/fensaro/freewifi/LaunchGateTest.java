/*
 * Tests the launch activity that gates entry to the app. It asks for sign-in, then for fine
 * location, and checks whether GPS is on before it opens HomeActivity. It then starts or stops
 * WifiScanningService according to the saved service preference. Each test launches through
 * TestHost.launch and answers sign-in through TestHost.answerSignIn. It then delivers the
 * permission result or presses a dialog button by hand, so these calls follow the gate's own
 * sequence. serviceStart reads the next started service from the application shadow, checks that
 * it is the scanning service, and lets tests read its location permission extra.
 */
package com.fensaro.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    private Activity gate;

    @Rule
    public final TestRule host = TestHost.rule(false);

    private Intent serviceStart() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WifiScanningService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /**
     * Sets the GPS provider through the location manager's shadow, which is what the gate reads to
     * decide whether to prompt.
     */
    private void setGps(boolean on) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void signedOutLaunchAsksForSignInThenLocationWithItsBannerLoaded() throws Exception {
        gate = TestHost.launch().get();
        // The launch activity implements PermissionRequester, and its banner's AdView already
        // holds one child, meaning the banner has loaded before sign-in.
        assertTrue(gate instanceof PermissionRequester);
        LinearLayout adContainer = gate.findViewById(R.id.adView2);
        assertEquals(1, ((AdView) adContainer.getChildAt(0)).getChildCount());

        // Answering sign-in is what leads to the fine location permission request.
        TestHost.answerSignIn(gate, "ana@example.com");
        assertEquals("ana@example.com", com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedWithGpsOnOpensHomeAndStartsServiceWithLocation() throws Exception {
        setGps(true);
        gate = TestHost.launch().get();
        TestHost.answerSignIn(gate, null);
        // The result is passed straight to onRequestPermissionsResult, as if the system dialog had
        // answered.
        gate.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(TestHost.nextStarted(gate, HomeActivity.class));
        // The extra defaults to false here, so the assertion proves the gate wrote true. With
        // permission granted and GPS on, the gate also finishes after opening home.
        assertTrue(serviceStart().getBooleanExtra("location permission", false));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void deniedOpensHomeAndStartsServiceWithoutLocation() throws Exception {
        gate = TestHost.launch().get();
        TestHost.answerSignIn(gate, null);
        gate.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(TestHost.nextStarted(gate, HomeActivity.class));
        // The extra defaults to true here, so the assertion proves the gate wrote false rather
        // than leaving it out.
        assertFalse(serviceStart().getBooleanExtra("location permission", true));
    }

    @Test
    public void gpsOffAsksToEnableAndOpensHomeBackFromSettings() throws Exception {
        // Permission is granted in advance, so the gate skips the request and goes straight to the
        // GPS check. With GPS off, that check shows the enable dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(false);
        gate = TestHost.launch().get();
        TestHost.answerSignIn(gate, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The positive button opens location source settings for a result. GPS is turned on before
        // the result returns, so the gate's second check passes and home opens with location.
        Intent settings = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        setGps(true);
        shadowOf(gate).receiveResult(settings, Activity.RESULT_OK, null);
        assertNotNull(TestHost.nextStarted(gate, HomeActivity.class));
        assertTrue(serviceStart().getBooleanExtra("location permission", false));
    }

    @Test
    public void gpsOffDeclinedOpensHomeAndClearsThePermissionFlag() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(false);
        gate = TestHost.launch().get();
        TestHost.answerSignIn(gate, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining still opens home. It lowers the static Utility.permission flag as well as
        // sending the extra as false.
        TestHost.idle();
        assertNotNull(TestHost.nextStarted(gate, HomeActivity.class));
        assertFalse(serviceStart().getBooleanExtra("location permission", true));
        assertFalse(Utility.permission);
    }

    @Test
    public void serviceSwitchedOffIsStoppedNotStarted() throws Exception {
        // With the service preference saved as off, the gate stops the scanning service instead of
        // starting it, even though location is granted.
        Utility.toggleServicePrefs(RuntimeEnvironment.getApplication(), false);
        gate = TestHost.launch().get();
        TestHost.answerSignIn(gate, null);
        gate.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(WifiScanningService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
