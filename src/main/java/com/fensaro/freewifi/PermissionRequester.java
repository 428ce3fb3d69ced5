/*
 * Serves as the entry screen that signs the user in, obtains location access and then hands off to
 * HomeActivity. onCreate starts FirebaseUI sign-in when there is no user; with a user, or once
 * sign-in returns, Utility.permission decides whether to run the permission flow or go straight
 * on. That flow checks the fine-location permission on API 23 and up, then asks the user to turn
 * GPS on. The location-settings screen reports back through onActivityResult. Every exit path
 * starts HomeActivity and finishes, and most also call launchService with whether location is
 * usable.
 */
package com.fensaro.freewifi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;
import java.util.List;

public class PermissionRequester extends AppCompatActivity {
    /**
     * The same code is used both for the runtime permission request and for the location-settings
     * activity. The two arrive in different callbacks, so they cannot be confused.
     */
    private static final int GPS_ENABLE_REQUEST = 5;
    private int RC_SIGN_IN = 101;
    protected LocationManager locationManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AdManager is initialized before the banner below is loaded.
        AdManager.getInstance().initialize(this,"ca-app-pub-0000000000000000~0000000000");
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        setContentView(R.layout.activity_permission_requester);
        // Only a failed instance-id fetch has an effect, and it is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("PermissionRequester", "getInstanceId failed", task.getException());
                        }
                    }
                });
        if (FirebaseAuth.getInstance().getCurrentUser() == null){
            List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(),new AuthUI.IdpConfig.GoogleBuilder().build());
            startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers).setTheme(R.style.LoginTheme).setLogo(R.drawable.app_icon).build(), RC_SIGN_IN);
        }else {
            // A false flag skips all permission and GPS prompts and opens HomeActivity directly.
            if (Utility.permission){
                showPermissionsDialog();
            }else{
                startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                finish();
            }
        }
        LinearLayout adLayout = findViewById(R.id.adView2);
        AdView bannerAd = new AdView(this);
        AdManager.getInstance().loadAdView(this, bannerAd,"ca-app-pub-0000000000000000/0000000003");
        adLayout.addView(bannerAd);
    }

    /**
     * Below API 23 location is granted at install, so only the GPS provider state is checked. From
     * API 23 the permission is requested first, and onRequestPermissionsResult carries the flow
     * on.
     */
    private void showPermissionsDialog(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            final boolean gpsEnabled;
            try{
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsEnabled){
                    gotoGPSEnableScreen();
                }else{
                    launchService(true);
                    startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                    finish();
                }
            }catch (Exception ex){ }
        }else{
            int hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PermissionRequester.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        GPS_ENABLE_REQUEST);
            }else{
                final boolean gpsEnabled;
                // A null locationManager counts as GPS being on, so the flow goes straight to
                // HomeActivity.
                if (locationManager != null){
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }else{
                    // Without a location manager, the GPS prompt is skipped
                    gpsEnabled = true;
                }
                if (!gpsEnabled){
                    gotoGPSEnableScreen();
                }else{
                    startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                    launchService(true);
                    finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array or a denial still opens HomeActivity, but the service is
        // told that location is unavailable.
        if (requestCode == GPS_ENABLE_REQUEST){
                final boolean gpsEnabled;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted at this point, so GPS is checked next, following the
                    // same split as showPermissionsDialog.
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnabled){
                        gotoGPSEnableScreen();
                    }else{
                        startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                        launchService(true);
                        finish();
                    }
                }else {
                    startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                    launchService(false);
                    finish();
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored. The provider state is queried again to
        // decide what the service is told.
        if (requestCode == GPS_ENABLE_REQUEST){
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                launchService(true);
            }else{
                launchService(false);
            }
            startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
            finish();
        }
        if (requestCode == RC_SIGN_IN){
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // Whatever the sign-in outcome, the flow goes on the same way. Only a successful
            // response also creates the app user.
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                if (response != null && response.getError() == null){
                    User.getInstance().createUserFromFirebase();
                }
                if (Utility.permission){
                    showPermissionsDialog();
                }else{
                    startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                    finish();
                }
            }else{
                if (Utility.permission){
                    showPermissionsDialog();
                }else{
                    startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                    finish();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. Enabling opens the location
     * settings for a result under GPS_ENABLE_REQUEST.
     */
    private void gotoGPSEnableScreen(){
        new AlertDialog.Builder(PermissionRequester.this)
                .setCancelable(false)
                .setMessage(getString(R.string.gps_enable_ask_message))
                .setPositiveButton(getString(R.string.enable_gps),
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, GPS_ENABLE_REQUEST);
                            }
                        }).setNegativeButton(getString(R.string.dont_enable_gps), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(PermissionRequester.this, HomeActivity.class));
                        launchService(false);
                        // Clearing the shared flag makes later checks of Utility.permission skip
                        // the permission and GPS flow.
                        Utility.permission = false;
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }

    /**
     * Tells the scanning service whether location is usable through the boolean extra "location
     * permission". If the saved service preference is off, the service is stopped instead of
     * started. It is started in the foreground only on API 26 and up, and only when notifications
     * are enabled.
     */
    private void launchService(boolean locationEnabled){
        Intent intent = new Intent(PermissionRequester.this,WifiScanningService.class);
        intent.putExtra("location permission",locationEnabled);
        if (Utility.isServiceEnabled(PermissionRequester.this)){
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O
                    && Utility.isNotifcationEnabled(PermissionRequester.this)){
                startForegroundService(intent);
            }else{
                startService(intent);
            }
        }else{
            stopService(intent);
        }
    }

}
