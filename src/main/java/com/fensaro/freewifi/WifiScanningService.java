/*
 * Runs a started service that scans for Wi-Fi and joins an open network. onStartCommand registers
 * a WifiManagerBroadCastReceiver that runs on a HandlerThread and starts a scan. It then either
 * shows a foreground notification or, on Android O and later, schedules a periodic MyWorker.
 * Results arrive through scanCompleted and are debounced by ScanHandler for five seconds.
 * triggerScanCompleted then rebuilds allMap from the database and the scan, and updates
 * favouriteMap for saved open networks. It honours the tap-to-connect and tap-to-disconnect
 * preferences and connects to the chosen open network. While the receiver reports a connection in
 * progress, processing is skipped.
 */
package com.fensaro.freewifi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A service that scans the available hotspots and connects to a free one
 */

public class WifiScanningService extends Service implements ResultProcessingInterface {
    /**
     * The one message code ScanHandler acts on; earlier pending copies are removed before each new
     * one is queued.
     */
    private static final int TRIGGER_SCAN_COMPLETED = 1;
    // Delay before scan results are processed
    private static final long TRIGGER_SCAN_DELAY_IN_MS = 5000;
    /**
     * Bundle key that carries the scan list from scanCompleted to ScanHandler.
     */
    private static String SCAN_RESULT_SSID = "scan_result_SSID";
    /**
     * SSID to WifiClass for saved networks and the latest processed scan; cleared and rebuilt on
     * each processed scan that happens while not connecting.
     */
    public Map<String, WifiClass> allMap = new HashMap<String, WifiClass>();
    /**
     * Filled from the database in onCreate and updated for saved open networks seen in scans;
     * nothing in this class removes entries.
     */
    public Map<String, WifiClass> favouriteMap = new HashMap<String, WifiClass>();
    WifiManagerBroadCastReceiver managerBroadCastReceiver;
    WifiInfo connectionInfo;
    WifiManager wifiManager;
    IntentFilter filter;
    /**
     * Created with no looper, so it binds to the thread running onCreate, and triggerScanCompleted
     * runs there.
     */
    ScanHandler scanHandler;
    /**
     * Its background looper is where the receiver's onReceive runs, so scanCompleted and
     * isConnecting are called on that thread.
     */
    ServiceHandler handler;
    private WiFiDBHelper wiFiDBHelper;
    private boolean fromMyWorker;
    private boolean isConnecting;
    private boolean areLocationSettingsEnabled;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceThread");
        thread.start();
        // The thread started here is stopped in onDestroy by quitting this handler's looper.
        handler = new ServiceHandler(thread.getLooper());
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Snapshot taken once at creation; only fillFavouritesAndFreeMapFromDb uses it, and later
        // scans fetch fresh info.
        connectionInfo = wifiManager.getConnectionInfo();
        filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (scanHandler == null) {
            scanHandler = new ScanHandler(this);
        } else {
            scanHandler.setTarget(this);
        }
        wiFiDBHelper = new WiFiDBHelper(getApplicationContext());

        // Seeds both maps from saved networks before any scan result arrives.
        fillFavouritesAndFreeMapFromDb();
        super.onCreate();
        AdManager.getInstance().requestNewInterstitial();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Must be checked before reading extras; returning here leaves the receiver unregistered
        // and starts no scan.
        if (intent == null) {
            // A null intent means the service was restarted after being killed,
            // in that case don't start scans
            return START_NOT_STICKY;
        }
        areLocationSettingsEnabled = intent.getBooleanExtra("location permission", false);
        fromMyWorker = intent.getBooleanExtra("fromMyWorker", false);
        Log.d("daman", "service started" + fromMyWorker);
        // Each start replaces the receiver so that the new fromMyWorker value is used;
        // unregistering first prevents two receivers from both delivering scan results.
        if (managerBroadCastReceiver != null) {
            unregisterReceiver(managerBroadCastReceiver);
        }
        managerBroadCastReceiver = new WifiManagerBroadCastReceiver(wifiManager, this, fromMyWorker);
        // Passing the handler makes broadcasts run on the service thread instead of the main
        // thread.
        registerReceiver(managerBroadCastReceiver, filter, null, handler);
        //Initiate a first scan to ensure we capture at least one consecutive slew of networks
        wifiManager.startScan();
        //Set the status of the service in the shared preferences
        Utility.toggleServicePrefs(this, true);
        // With notifications enabled the service runs in the foreground; otherwise, from Android O
        // on, periodic work is scheduled instead.
        if (Utility.isNotifcationEnabled(this)) {
            Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);

            PendingIntent pendingIntent =
                    PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
            String channelId = "";
            // Below Android O no channel is needed, so the empty id is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = Utility.getInstance().getNotificationChannel();
            }
            // startId is used as the notification id; start ids begin at 1, which meets the
            // non-zero requirement of startForeground.
            startForeground(startId, new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.free_wi_fi_notification_text))
                    .setContentIntent(pendingIntent)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        } else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            // A 16-minute period sits above WorkManager's 15-minute minimum; KEEP leaves an
            // existing schedule with this unique name untouched on repeated starts.
            PeriodicWorkRequest myWorkRequest = new PeriodicWorkRequest.Builder(MyWorker.class, 16, TimeUnit.MINUTES).build();
            WorkManager workManager = WorkManager.getInstance();
            Log.d("daman","workrequest initialized");
            workManager.enqueueUniquePeriodicWork(MyWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, myWorkRequest);
        }
        // If the process is killed, the last intent is delivered again, so the receiver and the
        // extras are restored.
        return START_REDELIVER_INTENT;
    }

    /**
     * For each saved row, adds a WifiClass with no scan result to allMap and to favouriteMap
     * unless the SSID is already there. The fifth constructor flag is true only for the saved SSID
     * that matches the current connection. getSSID() returns the name in quotes, so a saved "Cafe"
     * matches "\"Cafe\"".
     */
    public void fillFavouritesAndFreeMapFromDb() {
        Cursor cursor = wiFiDBHelper.getAllRows();
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String ssid = cursor.getString(cursor
                        .getColumnIndex("ssid"));
                if (!allMap.containsKey(ssid)) {
                    if (connectionInfo != null && connectionInfo.getSSID().equals("\"" + ssid + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, true, false, "", "", 0.0, 0.0, "", "");
                        allMap.put(ssid, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, false, false, "", "", 0.0, 0.0, "", "");
                        allMap.put(ssid, wifiClass);
                    }
                }
                if (!favouriteMap.containsKey(ssid)) {
                    if (connectionInfo != null && connectionInfo.getSSID().equals("\"" + ssid + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, true, false, "", "", 0.0, 0.0, "", "");
                        favouriteMap.put(ssid, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, false, false, "", "", 0.0, 0.0, "", "");
                        favouriteMap.put(ssid, wifiClass);
                    }
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    @Override
    public void scanCompleted(ArrayList<ScanResult> ssids) {
        Message message = new Message();
        message.what = TRIGGER_SCAN_COMPLETED;
        Bundle data = new Bundle();
        data.putParcelableArrayList(SCAN_RESULT_SSID, ssids);
        message.setData(data);
        // Remove and send delayed message
        scanHandler.removeMessages(TRIGGER_SCAN_COMPLETED);
        scanHandler.sendMessageDelayed(message,
                TRIGGER_SCAN_DELAY_IN_MS);
    }

    /**
     * Runs on ScanHandler's thread. It rebuilds allMap, updates favouriteMap, then connects to the
     * tapped network or to the best open one. Nothing is done when a connection is in progress or
     * when the phone is already on a protected network.
     */
    private void triggerScanCompleted(ArrayList<ScanResult> ssids) {

        //if we're in the middle of a connection, the constant scan gives inaccurate results
        if (!isConnecting) {
            // Fresh connection info, since the snapshot from onCreate may be out of date.
            WifiInfo currentConnectionInfo = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Clearing first means fillFreeMapFromDb adds every saved SSID again before this
            // scan's entries overwrite them.
            allMap.clear();
            fillFreeMapFromDb(currentConnectionInfo);
            // Duplicates by trimmed SSID are removed, keeping the first occurrence; the list is
            // only used for the protected-network check, while later loops walk the full list.
            ArrayList<ScanResult> listWithDuplicatesRemoved = new ArrayList<ScanResult>();
            HashSet<String> seenSsids = new HashSet<String>();
            for (ScanResult result : ssids) {
                if (seenSsids.add(result.SSID.trim()))
                    listWithDuplicatesRemoved.add(result);
            }
            boolean isConnectedToProtectedNetwork = false;
            for (ScanResult s : listWithDuplicatesRemoved) {
                String ssid = s.SSID;
                if (TextUtils.isEmpty(ssid)) {
                    continue;
                }
                String capabilities = s.capabilities;
                // Any WEP or WPA network whose quoted SSID equals the current connection marks the
                // phone as on a protected network. That skips all scan-based map updates and any
                // automatic connection.
                if (capabilities.toUpperCase().contains("WEP") || capabilities.toUpperCase().contains("WPA")
                        || capabilities.toUpperCase().contains("WPA2")) {
                    if (currentConnectionInfo.getSSID().equals("\"" + s.SSID + "\"")) {
                        isConnectedToProtectedNetwork = true;
                    }
                }
            }
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.free_wifi_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            ScanResult connectedByTapResult = null;
            ScanResult disconnectByTapResult = null;
            boolean isConnectedToWifiByTapFound = false;
            boolean isDisconnectedByTapFromWifiFound = false;
            for (int i = 0; i < ssids.size(); i++) {
                ScanResult scanResult = ssids.get(i);
                String ssid = scanResult.SSID;
                if (TextUtils.isEmpty(ssid)) {
                    continue;
                }
                // Both preference flags are tied to the same "connectedSSID" value; when several
                // scan entries share it, the last one found is kept.
                if (sharedPreferences.getBoolean("isConnectedByTap", false) && sharedPreferences.getString("connectedSSID", "").equals(scanResult.SSID)) {
                    connectedByTapResult = ssids.get(i);
                    isConnectedToWifiByTapFound = true;
                }

                if (sharedPreferences.getBoolean("isDisconnectedByTap", false) && sharedPreferences.getString("connectedSSID", "").equals(scanResult.SSID)) {
                    disconnectByTapResult = ssids.get(i);
                    isDisconnectedByTapFromWifiFound = true;
                }
            }
            // A tapped network that is absent from this scan loses its flag, so the tap no longer
            // steers selection.
            if (!isConnectedToWifiByTapFound) {
                editor.putBoolean("isConnectedByTap", false);
                editor.apply();
            }
            if (!isDisconnectedByTapFromWifiFound) {
                editor.putBoolean("isDisconnectedByTap", false);
                editor.commit();
            }
            if (!isConnectedToProtectedNetwork) {
                ScanResult bestResult = null;
                // Iterates the full list, so a repeated SSID overwrites its earlier map entry.
                for (int i = 0; i < ssids.size(); i++) {
                    ScanResult scanResult = ssids.get(i);
                    String ssid = scanResult.SSID;
                    if (TextUtils.isEmpty(ssid)) {
                        continue;
                    }


                    String capabilities = scanResult.capabilities;
                    // Protected networks are recorded in allMap for display, then skipped, so they
                    // never become a connection candidate.
                    if (capabilities.toUpperCase().contains("WEP") || capabilities.toUpperCase().contains("WPA")
                            || capabilities.toUpperCase().contains("WPA2")) {
                        if (currentConnectionInfo.getSSID().equalsIgnoreCase("\"" + scanResult.SSID + "\"")) {
                            allMap.put(scanResult.SSID, new WifiClass(scanResult, scanResult.SSID, false,
                                    true, true, true, "", "", 0.0, 0.0, "", ""));
                        } else {
                            allMap.put(scanResult.SSID, new WifiClass(scanResult, scanResult.SSID, false,
                                    true, false, true, "", "", 0.0, 0.0, "", ""));
                        }

                        continue;
                    }
                    // A row for this SSID means the network is saved; the cursor is closed at the
                    // end of the iteration or before the early continue.
                    Cursor cursor = wiFiDBHelper.getData(scanResult.SSID);
                    // Skip the network the user disconnected from by tap
                    if (isDisconnectedByTapFromWifiFound && disconnectByTapResult != null && disconnectByTapResult.SSID.equals(scanResult.SSID)) {
                        cursor.close();
                        continue;
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        // A saved network replaces the candidate when there is none, when the
                        // candidate is not in favouriteMap, or when it is stronger. For example, a
                        // saved network at -80 dBm replaces an unsaved one at -50 dBm.
                        if (bestResult == null || !favouriteMap
                                .containsKey(bestResult.SSID) || scanResult.level > bestResult.level) {
                            bestResult = scanResult;
                        }
                        if (currentConnectionInfo != null
                                && currentConnectionInfo.getSSID().equals("\"" + scanResult.SSID + "\"")) {
                            allMap.put(
                                    scanResult.SSID,
                                    new WifiClass(scanResult, scanResult.SSID, true, true, true, false, "", "", 0.0, 0.0, "", ""));
                            // Saved open networks are written into favouriteMap with the scan
                            // result attached, replacing entries loaded from the database.
                            favouriteMap
                                    .put(scanResult.SSID,
                                            new WifiClass(
                                                    scanResult,
                                                    scanResult.SSID,
                                                    true,
                                                    true,
                                                    true,
                                                    false, "", "", 0.0, 0.0, "", ""));
                        } else {
                            allMap.put(
                                    scanResult.SSID,
                                    new WifiClass(
                                            scanResult,
                                            scanResult.SSID,
                                            true,
                                            true,
                                            false,
                                            false, "", "", 0.0, 0.0, "", ""));
                            favouriteMap
                                    .put(scanResult.SSID,
                                            new WifiClass(
                                                    scanResult,
                                                    scanResult.SSID,
                                                    true,
                                                    true,
                                                    false,
                                                    false, "", "", 0.0, 0.0, "", ""));
                        }
                    } else {
                        // Because && binds tighter than ||, an unsaved network only replaces an
                        // unsaved candidate it beats on signal. For example, an unsaved network at
                        // -40 dBm does not replace a saved one at -80 dBm.
                        if (bestResult == null
                                || !favouriteMap.containsKey(bestResult.SSID) && scanResult.level > bestResult.level) {
                            bestResult = scanResult;
                        }
                        if (currentConnectionInfo != null
                                && currentConnectionInfo.getSSID().equals("\"" + scanResult.SSID + "\"")) {
                            allMap.put(scanResult.SSID,
                                    new WifiClass(scanResult, scanResult.SSID, false, true, true, false, "", "", 0.0, 0.0, "", ""));
                        } else {
                            allMap.put(
                                    scanResult.SSID,
                                    new WifiClass(scanResult,
                                            scanResult.SSID,
                                            false,
                                            true,
                                            false,
                                            false, "", "", 0.0, 0.0, "", ""));
                        }
                    }
                    cursor.close();
                }
                // A tapped network takes priority over the best candidate; the method returns here
                // even when the phone is already on it.
                if (isConnectedToWifiByTapFound && connectedByTapResult != null) {
                    if (!connectedByTapResult.SSID.equals(Utility.getCurrentSsid(this).trim())) {
                        AdManager.getInstance().requestNewInterstitial();
                        String networkSSID = connectedByTapResult.SSID;
                        // Builds an open-network configuration with no key management, using the
                        // same quoted SSID form that getSSID() reports.
                        WifiConfiguration conf = new WifiConfiguration();
                        conf.SSID = "\"" + networkSSID + "\"";
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        int networkId = wifiManager.addNetwork(conf);
                        // Disconnecting and then enabling the new id with true, which disables
                        // other networks, makes the reconnect go to this network.
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                        // The last-connected upload only runs on API 17 and later, and an
                        // IOException from it is ignored, so the connection count and interstitial
                        // still follow.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                Location location = Utility.getInstance().getLastKnownLocation();

                                Utility.uploadLastConnected(connectedByTapResult, location, "");
                            }
                        } catch (IOException e) {

                        }
                        Utility.incrementConnections(getApplicationContext());
                        AdManager.getInstance().showInterstitial();
                    }
                    return;
                }
                // Nothing is done when no open candidate was found or when the phone is already on
                // the chosen SSID.
                if (bestResult != null && !bestResult.SSID.equals(Utility.getCurrentSsid(this).trim())) {
                    AdManager.getInstance().requestNewInterstitial();
                    String networkSSID = bestResult.SSID;
                    WifiConfiguration conf = new WifiConfiguration();
                    conf.SSID = "\"" + networkSSID + "\"";
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    int networkId = wifiManager.addNetwork(conf);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                    wifiManager.reconnect();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            Location location = Utility.getInstance().getLastKnownLocation();

                            Utility.uploadLastConnected(bestResult, location, "");
                        }
                    } catch (IOException e) {

                    }
                    Utility.incrementConnections(getApplicationContext());
                    AdManager.getInstance().showInterstitial();
                }

            }
        }
    }

    /**
     * Same row walk as fillFavouritesAndFreeMapFromDb, but it only fills allMap and compares
     * against the connection info passed in. Called right after allMap is cleared, it adds every
     * saved SSID.
     */
    public void fillFreeMapFromDb(WifiInfo currentConnectionInfo) {
        Cursor cursor = wiFiDBHelper.getAllRows();

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String ssid = cursor.getString(cursor
                        .getColumnIndex("ssid"));
                if (!allMap.containsKey(ssid)) {
                    if (currentConnectionInfo != null && currentConnectionInfo.getSSID().equals("\"" + ssid + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, true, false, "", "", 0.0, 0.0, "", "");
                        allMap.put(ssid, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, ssid, true,
                                false, false, false, "", "", 0.0, 0.0, "", "");
                        allMap.put(ssid, wifiClass);
                    }
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    @Override
    public void notifyDataSetChanged() {
    }

    @Override
    public void isConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;
    }

    @Override
    public void onDestroy() {
        // Removing the pending message stops a debounced scan from being processed after
        // destruction. Quitting the looper ends the background thread.
        if (managerBroadCastReceiver != null) {
            unregisterReceiver(managerBroadCastReceiver);
        }
        scanHandler.removeMessages(TRIGGER_SCAN_COMPLETED);
        handler.getLooper().quit();
        Utility.toggleServicePrefs(this, false);
        AdManager.getInstance().requestNewInterstitial();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Stopping the service on low memory leads to onDestroy, which releases the receiver and
        // the thread.
        stopSelf();
        super.onLowMemory();
    }

    /**
     * Only provides the background looper for broadcast delivery; it handles no messages of its
     * own.
     */
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Static and holding only a weak reference, so delayed messages in its queue do not keep a
     * destroyed service alive; a message whose service has been collected is dropped.
     */
    private static class ScanHandler extends Handler {

        WeakReference<WifiScanningService> scanService;

        ScanHandler(WifiScanningService service) {
            scanService = new WeakReference<WifiScanningService>(
                    service);
        }

        /**
         * Points the handler at a new service instance and clears the old reference.
         */
        public void setTarget(WifiScanningService service) {
            scanService.clear();
            scanService = new WeakReference<WifiScanningService>(
                    service);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("Daman", "Inside handlemessage" + msg.what);
            if (msg.what == TRIGGER_SCAN_COMPLETED) {
                ArrayList<ScanResult> ssids = msg.getData()
                        .getParcelableArrayList(
                                SCAN_RESULT_SSID);
                WifiScanningService service = scanService.get();
                if (service != null) {
                    service.triggerScanCompleted(ssids);
                }
            }
        }

    }

}
