/*
 * Application subclass that also acts as a static helper hub. At process start it sets up crash
 * reporting, Firebase database persistence and analytics, and the notification channel. Its static
 * helpers, callable with any Context, mostly read or write one private SharedPreferences file
 * named by R.string.free_wifi_preference. That file holds the service and notification switches,
 * the ad-free usage count, and the connection, share, video and rating counters; getPoints turns
 * those counters into a score and getLevel into a tier from 1 to 4. The static instance set in
 * onCreate is what getInstance returns, so uploadLastConnected and createToBeUploadedMap rely on
 * onCreate having run. Scan results bound for upload are serialized and handed to WorkManager
 * rather than sent inline.
 */
package com.fensaro.freewifi;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utility extends MultiDexApplication {
    /**
     * Assigned on a background thread started by onCreate, so it stays null until that thread has
     * run.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Reassigned to the same named file by each helper that touches the main preference file; it
     * only caches the latest lookup, and no helper relies on its value between calls.
     */
    private static SharedPreferences preferences;
    public static boolean permission = true;

    /**
     * Set at the start of onCreate and null before the Application object is created.
     */
    public static Utility instance;

    /**
     * Maps the tier from getLevel to a label string and a background color. getLevel only returns
     * 1 to 4, so exactly one case applies on each call.
     */
    public static void setLevelAttributes(TextView levelIndicator) {
        int level = getLevel(levelIndicator.getContext());
        switch (level) {
            case 4:
                levelIndicator.setText(levelIndicator.getContext().getResources().getString(R.string.level_4));
                levelIndicator.setBackgroundColor(levelIndicator.getContext().getResources().getColor(R.color.platinum));
                break;
            case 3:
                levelIndicator.setText(levelIndicator.getContext().getResources().getString(R.string.level_3));
                levelIndicator.setBackgroundColor(levelIndicator.getContext().getResources().getColor(R.color.gold));
                break;
            case 2:
                levelIndicator.setText(levelIndicator.getContext().getResources().getString(R.string.level_2));
                levelIndicator.setBackgroundColor(levelIndicator.getContext().getResources().getColor(R.color.silver));
                break;
            case 1:
                levelIndicator.setText(levelIndicator.getContext().getResources().getString(R.string.level_1));
                levelIndicator.setBackgroundColor(levelIndicator.getContext().getResources().getColor(R.color.bronze));
                break;
        }
    }

    /**
     * Queues an upload of the network just connected to, together with the device position; with
     * no location nothing is queued and no error is raised. The ScanResult is wrapped in
     * SerializableScanResult, stamped with the current time, Java-serialized and Base64-encoded,
     * because WorkManager Data only carries primitives and strings. LastConnectedUpload receives
     * it under scanResult, alongside latitude and longitude.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void uploadLastConnected(ScanResult last, Location location, String password) throws IOException {
        Data.Builder builder = new Data.Builder();
        if (location == null) {
            return;
        }
        builder.putDouble("longitude", location.getLongitude());
        builder.putDouble("latitude", location.getLatitude());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        SerializableScanResult scanResult = new SerializableScanResult(last, false, password);
        // "HH" is the 24-hour field, so 14:05:09 on 3 July is stored as "03-07-2021 14:05:09".
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.getTime();
        CharSequence date = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal);
        // The timestamp is set after construction and before writeObject, so it is part of the
        // serialized bytes.
        scanResult.lastConnected = date.toString();
        os.writeObject(scanResult);
        os.flush();
        builder.putString("scanResult", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        OneTimeWorkRequest uploadLastConnected = new OneTimeWorkRequest.Builder(LastConnectedUpload.class)
                .setInputData(builder.build())
                .build();
        // WorkManager is reached through the Application instance, so this fails if called before
        // Utility.onCreate has set it.
        WorkManager.getInstance(getInstance())
                .enqueue(uploadLastConnected);
    }


    /**
     * Registers the app's notification channel on Android 8.0 and later, where a notification
     * without a channel is not shown; older versions skip this. Creating a channel whose id
     * already exists leaves it unchanged, so running this at every process start has no extra
     * effect.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String channelId = getNotificationChannel();
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance already works for anything that runs later, including the rest
        // of this method.
        instance = this;
        Fabric.with(this, new Crashlytics());
        // Firebase setup runs off the main thread. setPersistenceEnabled must come before any
        // other use of the FirebaseDatabase instance, or Firebase throws, so database access has
        // to wait until this thread has run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseDatabase.getInstance().setPersistenceEnabled(true);
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(Utility.this);
            }
        }).start();
        createNotificationChannel();
    }

    public static Utility getInstance() {
        return instance;
    }

    /**
     * Resolves actionBarSize from the context's theme and converts it to pixels, dropping the
     * fraction; it returns 0 when the theme leaves the attribute unset. The TypedArray comes from
     * a shared pool, which is why it is recycled before returning.
     */
    public static int getToolbarHeight(Context context) {
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return toolbarHeight;
    }

    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // The SSID is reported wrapped in quotes; strip them when present
        if (!ssid.equals("") || !ssid.isEmpty()) {
            // A quoted name such as "Home" splits into an empty string and Home, so index 1 gives
            // Home. An unquoted value such as <unknown ssid> splits into one piece and is returned
            // unchanged.
            if (ssid.split("\"").length > 1) {
                ssid = ssid.split("\"")[1];
            }
        }
        return ssid;
    }
    /**
     * Writes the switch that isServiceEnabled reads back; commit blocks until the value is written
     * to disk.
     */
    public static void toggleServicePrefs(Context context, boolean isOn) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.service_state), isOn);
        editor.commit();
    }


    /**
     * Writes the switch that isNotifcationEnabled reads back.
     */
    public static void toggleNotifactionPrefs(Context context, boolean isChecked) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.notification_state), isChecked);
        editor.commit();
    }


    /**
     * Sets the count read by numberOfAdFreeUsage back to 0.
     */
    public static void resetNumberOfAdFreeUsage(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getResources().getString(R.string.total_ad_attempts), 0);
        editor.commit();
    }

    /**
     * Reads the current count through numberOfAdFreeUsage, which gives 0 if the key was never
     * written, and stores one more; the first call therefore stores 1.
     */
    public static void incrementNumberOfAdFreeUsage(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int adAttempts = numberOfAdFreeUsage(context);
        editor.putInt(context.getResources().getString(R.string.total_ad_attempts), ++adAttempts);
        editor.commit();
    }

    public static int numberOfAdFreeUsage(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences.getInt(context.getResources().getString(R.string.total_ad_attempts), 0);
    }

    /**
     * Defaults to true, so the service counts as on until toggleServicePrefs has stored a value.
     */
    public static boolean isServiceEnabled(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences.getBoolean(context.getResources().getString(R.string.service_state), true);
    }

    /**
     * Defaults to true, so notifications count as on until toggleNotifactionPrefs has stored a
     * value.
     */
    public static boolean isNotifcationEnabled(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences.getBoolean(context.getResources().getString(R.string.notification_state), true);
    }

    /**
     * Returns the boolean stored under connectedSSID, defaulting to true; no method in this class
     * writes that key.
     */
    public static boolean getConnectedSSID(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences.getBoolean("connectedSSID", true);
    }

    /**
     * Share counter, worth 5 points each in getPoints. On a fresh install both the contains check
     * and the default give 0, so the first call stores 1.
     */
    public static void incrementSharedPreference(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        int total = 0;
        if (preferences.contains("shares"))
            total = preferences.getInt("shares", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("shares", ++total);
        editor.commit();
    }

    /**
     * Id last passed to setLastShownNotification, or 0 if none was stored.
     */
    public static int getLastShownNotification(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences.getInt("notificationid", 0);
    }

    public static void setLastShownNotification(Context context, int notificationID) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notificationid", notificationID);
        editor.commit();
    }

    /**
     * Connection counter, worth 1 point each in getPoints; WiFiFragment also shows it directly.
     */
    public static void incrementConnections(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        int total = 0;
        if (preferences.contains("connections"))
            total = preferences.getInt("connections", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("connections", ++total);
        editor.commit();
    }

    /**
     * Video counter, worth 5 points each in getPoints.
     */
    public static void incrementVideos(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        int total = 0;
        if (preferences.contains("videos"))
            total = preferences.getInt("videos", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("videos", ++total);
        editor.commit();
    }

    /**
     * Rating flag, worth a one-time 5 points in getPoints; calling this again adds nothing more.
     */
    public static void setRate(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rate", true);
        editor.commit();
    }

    /**
     * Returns the main preference file, the same one the counters above use; WiFiFragment reads
     * connections through it.
     */
    public static SharedPreferences getPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Fixed id used by createNotificationChannel; a notification must be posted with this same id
     * to land in that channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public String getNotificationChannel() {
        return   "freewifi_notification_channel";
    }
    /**
     * Separate file that maps SSIDs already marked for upload to a BSSID, filled by
     * createToBeUploadedMap. synchronized locks this Utility instance, the same lock
     * createToBeUploadedMap holds.
     */
    public synchronized SharedPreferences getUploadedPreferences(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.uploaded_preference), Context.MODE_PRIVATE);
    }

    /**
     * A further file, named by R.string.tobe_uploaded_preference; this class only opens it and
     * never writes to it.
     */
    public synchronized SharedPreferences toBeUploadedPreferences(Context context) {
        return context.getSharedPreferences(context.getResources().getString(R.string.tobe_uploaded_preference), Context.MODE_PRIVATE);
    }

    /**
     * Shows a dialog on the application context that cannot be dismissed by back or an outside
     * tap. The positive button opens the location settings screen only while the GPS provider is
     * off, and the negative button just closes the dialog.
     */
    private void gotoGPSEnableScreen() {
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.gps_enable_ask_message)).setPositiveButton(getString(R.string
				.enable_gps), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsSettingsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                LocationManager lm = (LocationManager) getSystemService
                        (Context.LOCATION_SERVICE);
                if (lm != null && !lm
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    getApplicationContext().startActivity
                            (gpsSettingsIntent);
                }
            }

        }).setNegativeButton(getString(R.string.dont_enable_gps),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Tiers by points: under 50 gives 1, 50 to 99 gives 2, 100 to 199 gives 3, and 200 or more
     * gives 4. For example, 120 points fails the first two checks and passes points < 200, giving
     * 3. The initial 0 is overwritten on every path.
     */
    public static int getLevel(Context context) {
        int level = 0;
        int points = getPoints(context);
        if (points < 50) {
            level = 1;
        } else if (points < 100) {
            level = 2;
        } else if (points < 200) {
            level = 3;
        } else {
            level = 4;
        }

        return level;
    }

    /**
     * Score is connections, plus 5 per share, plus 5 per video, plus 5 once if the app was rated;
     * keys that are missing count as 0 or false. For example, 12 connections, 3 shares, 2 videos
     * and a rating give 12 + 15 + 10 + 5 = 42, which getLevel puts in tier 1.
     */
    private static int getPoints(Context context) {
        preferences = context.getSharedPreferences(context.getResources().getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
        int total = 0;
        if (preferences.contains("connections"))
            total = preferences.getInt("connections", 0);
        int shared = 0;
        if (preferences.contains("shares"))
            shared = preferences.getInt("shares", 0);
        int videosWatched = 0;
        if (preferences.contains("videos"))
            videosWatched = preferences.getInt("videos", 0);
        boolean rate = false;
        if (preferences.contains("rate"))
            rate = preferences.getBoolean("rate", false);
        int rateValue = 0;
        if (rate)
            rateValue = 5;
        return total + shared * 5 + rateValue + videosWatched * 5;
    }


    /**
     * Adds to the caller's map each visible network whose SSID is not yet a key in the uploaded
     * file, then marks it in that file under its SSID with a BSSID as the value. If the map
     * already holds an entry for that SSID, the existing entry is kept and its BSSID is the one
     * stored, not the visible network's.
     */
    public synchronized void createToBeUploadedMap(HashMap<String, SerializableScanResult> nonProtectedAPs, Context context, ArrayList<SerializableScanResult> visibleAPs) {

        //Get reference to UploadedAPList SharedPreference object
        SharedPreferences uploadedPrefs = Utility.getInstance().getUploadedPreferences(context);

        SharedPreferences.Editor uploadedAPEditor = uploadedPrefs.edit();



        //For every visible AP not yet in the uploaded list, add it to the map
        //and record its BSSID in the uploaded list
        for (SerializableScanResult visibleAP : visibleAPs) {
            if (!uploadedPrefs.contains(visibleAP.SSID)) {
                if (!nonProtectedAPs.containsKey(visibleAP.SSID)) {
                    nonProtectedAPs.put(visibleAP.SSID, visibleAP);
                }
                // Each put is committed at once, so a later entry in visibleAPs with the same SSID
                // is found by contains and skipped.
                uploadedAPEditor.putString(visibleAP.SSID, nonProtectedAPs.get(visibleAP.SSID)
                        .BSSID).commit();
            }
        }

    }

    /**
     * Asks every enabled provider for its cached fix and keeps the one with the smallest accuracy
     * radius; for example, a GPS fix of 8 m beats a network fix of 40 m. Providers with no cached
     * fix are skipped.
     */
    public Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getApplicationContext()
                .getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // On Android 6.0 and later, the method returns null unless fine or coarse location is
            // granted. The check sits inside the loop, so with no enabled providers the method
            // returns null without ever checking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission
                    (Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                // Found best
                bestLocation = l;
            }
        }
        return bestLocation;
    }
}
