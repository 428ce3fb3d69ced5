/*
 * Hosts the app's main screen: a four-tab pager listing nearby and saved Wi-Fi networks, plus the
 * toolbar, navigation drawer, sign-in prompt, ad-blocker purchase and rating prompt. The network
 * lists live in maps keyed by SSID. Saved SSIDs from the local database fill them at start, each
 * scan result delivered to scanCompleted rebuilds them, and networks shared in Firebase Realtime
 * Database for the user's postal area merge into the All list whenever a fragment calls getMap(0).
 * notifyDataSetChanged either starts a new scan or, with Wi-Fi off, rebuilds the lists from the
 * database alone. Google Play Billing, AdMob, WorkManager and FirebaseUI sign-in are set up in
 * onCreate and answer through the listener methods further down.
 */
package com.fensaro.freewifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the scan-result callback, as the map source for WiFiFragment, as the drawer's
 * navigation target and as the Play Billing purchase listener, so the fragments and the broadcast
 * receiver reach shared state through this one object.
 */
public class HomeActivity extends AppCompatActivity implements ResultProcessingInterface
        , WiFiFragment.GetMapInterface, NavigationDrawerFragment.OpenActivityInterface
        , PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Backs the All tab (type 0 in getMap). scanCompleted clears it and rebuilds it on every scan,
     * and getMap(0) merges mapFromRtDb into it on each call.
     */
    public Map<String, WifiClass> allMap = new HashMap<>();
    /**
     * A concurrent map because the background thread started in checkAndSaveMapFromRtdb writes
     * into it while the UI thread may be iterating it in getMap.
     */
    public Map<String, WifiClass> mapFromRtDb = new ConcurrentHashMap<>();
    /**
     * Backs the Favourites tab. scanCompleted only adds to it, so a favourite stays listed between
     * scans until notifyDataSetChanged clears it with Wi-Fi off.
     */
    public Map<String, WifiClass> favouriteMap = new HashMap<>();
    public WiFiPagerAdapter wiFiPagerAdapter;
    WifiManagerBroadCastReceiver receiver;
    /**
     * Only stored and returned through setWindowToken and getWindowToken for the fragments; this
     * class does not use it itself.
     */
    private IBinder windowToken;
    private DrawerLayout mDrawerLayout;
    private WiFiDBHelper wiFiDBHelper;
    private ViewPager viewPager;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private View loginView;
    private TabLayout tabLayout;
    private RewardedVideoAd mRewardedVideoAd;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Toolbar toolbar;
    /**
     * Set to true whenever getConnectionInfo returns a non-null object. It gates the quoted-SSID
     * comparisons that mark a list entry as the connected network.
     */
    private boolean isWifiConnected;
    private BillingClient billingClient;
    /**
     * Stays null until querySKU finds the ad-blocker product, and while it is null
     * onCreateOptionsMenu hides the purchase item.
     */
    private SkuDetails skuDetail;

    /**
     * Request code for the FirebaseUI sign-in intent, matched again in onActivityResult.
     */
    private int RC_SIGN_IN = 101;
    private GoogleApiClient googleApiClient;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Its getSSID value is compared against database and scan SSIDs wrapped in double quotes, the
     * form WifiInfo uses for UTF-8 names. For example, "Cafe" is compared as "\"Cafe\"".
     */
    WifiInfo connectedWifiInfo;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem myswitch = menu.findItem(R.id.checkbox_wifi_service);
        Switch sw = myswitch.getActionView().findViewById(R.id.switchForActionBar);
        // The switch starts from the stored service preference. Only the checked state is set
        // here, so an unchecked switch stays at its layout default.
        if (Utility.isServiceEnabled(this)) {
            sw.setChecked(true);
        }
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the service starts or stops, so the switch
                // comes back in the same state the next time the menu is built. Both branches pass
                // isChecked on unchanged.
                Utility.toggleServicePrefs(HomeActivity.this, isChecked);
                if (isChecked) {
                    toggleServiceState(HomeActivity.this, isChecked);
                } else {
                    toggleServiceState(HomeActivity.this, isChecked);
                }
            }
        });
        // Offers the purchase only when the user does not already have ad blocking and the product
        // details have loaded. Tapping it hands the cached SkuDetails to startBillingFlow.
        if (!User.getInstance().isAdBlocking() && skuDetail != null) {
            menu.findItem(R.id.adblocker).setVisible(true);
            menu.findItem(R.id.adblocker).getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBillingFlow(skuDetail);
                }
            });
        } else {
            menu.findItem(R.id.adblocker).setVisible(false);
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(HomeActivity.this);
        AdManager.getInstance().initialize(this, "ca-app-pub-0000000000000000~0000000000");
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on only when the device is not acting as a hotspot, because turning it
        // on would interfere with the access point.
        if (!wifiManager.isWifiEnabled() && !ApManager.isApOn(HomeActivity.this)) {
            Toast.makeText(getApplicationContext(), R.string.enabling_wi_fi, Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }
        // Any non-null connection info counts as connected here. The SSID comparisons later decide
        // which entry, if any, matches it.
        connectedWifiInfo = wifiManager.getConnectionInfo();
        if (connectedWifiInfo != null) {
            isWifiConnected = true;
        }
        wiFiDBHelper = new WiFiDBHelper(getApplicationContext());
        // Fills the All and Favourites maps with saved SSIDs before the pager exists, so the first
        // fragments already see the stored networks before any scan result arrives.
        fillFavouritesAndFreeMapFromDb();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        // The up arrow goes through onBackPressed, so it closes the drawer or steps back one tab
        // before it leaves the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.wifi_type_pager);
        // The adapter has four pages, and an offscreen limit of 3 keeps all of them alive. That
        // way getRegisteredFragment(0) and (2) can still reach the All and Favourites fragments
        // while another tab is showing.
        wiFiPagerAdapter = new WiFiPagerAdapter(this, 4, getSupportFragmentManager());
        viewPager.setAdapter(wiFiPagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        loginView = findViewById(R.id.loginview);
        // The sign-in banner appears only with no Firebase user. Tapping it starts FirebaseUI with
        // the email and Google providers, and the result returns to onActivityResult under
        // RC_SIGN_IN.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            loginView.setVisibility(View.VISIBLE);
            loginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choose authentication providers
                    List<AuthUI.IdpConfig> providers = Arrays.asList(
                            new AuthUI.IdpConfig.EmailBuilder().build(),
                            new AuthUI.IdpConfig.GoogleBuilder().build());

// Create and launch sign-in intent
                    startActivityForResult(
                            AuthUI.getInstance()
                                    .createSignInIntentBuilder()
                                    .setAvailableProviders(providers)
                                    .setTheme(R.style.LoginTheme)
                                    .setLogo(R.drawable.app_icon)
                                    .build(),
                            RC_SIGN_IN);
                }
            });
        } else {
            loginView.setVisibility(View.GONE);
        }
        // The ad-blocking entitlement is rechecked only for a user with a non-empty user id.
        if (!TextUtils.isEmpty(User.getInstance().getUserId())) {
            User.getInstance().validateAdBlocking(); //validate user since he is logged in
        }
        setUpNavigationDrawer();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The rating dialog is offered until the "rate" preference turns true. Both threshold
        // handlers in showRatingDialog call Utility.setRate.
        if (!Utility.getPreferences(HomeActivity.this).getBoolean("rate", false)) {
            showRatingDialog();
        }
        AdManager.getInstance().loadRewardedVideoAd(mRewardedVideoAd);
        WorkManager mWorkManager = WorkManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("daman", "workrequest initialized");
            // Only on API 26 and above, MyWorker is scheduled every 16 minutes, just above
            // WorkManager's 15-minute minimum. The KEEP policy with a unique name means later
            // onCreate calls leave an existing schedule alone instead of restarting it.
            PeriodicWorkRequest myWorkRequest = new PeriodicWorkRequest.Builder(MyWorker.class, 16, TimeUnit.MINUTES).build();
            mWorkManager.enqueueUniquePeriodicWork(MyWorker.class.getName(), ExistingPeriodicWorkPolicy.KEEP, myWorkRequest);
        }
        // This activity is the purchase listener, so purchase results arrive in
        // onPurchasesUpdated. The product query runs only once setup reports OK, and the empty
        // disconnect handler means a lost connection is not retried here.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySKU();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Shared networks are loaded only when both a cached location and a signed-in Firebase
        // user exist. onActivityResult repeats the same call right after a successful sign-in.
        Location lastKnownLocation = Utility.getInstance().getLastKnownLocation();
        if (lastKnownLocation != null && FirebaseAuth.getInstance().getCurrentUser()!=null) {
            checkAndSaveMapFromRtdb(lastKnownLocation);
        }
    }

    /**
     * Reverse-geocodes the location to one address and reads the database node for its postal
     * code, then parses the networks on a worker thread and calls notifyDataSetChanged on the UI
     * thread. For example, country "US", admin area "Ohio" and postal code "43004" give the path
     * /networks/US/Ohio/43004.
     */
    private void checkAndSaveMapFromRtdb(Location location) {
        Geocoder geocoder = new Geocoder(HomeActivity.this, Locale.getDefault());

        try {
            // Geocoder does its lookup on the calling thread. An IOException is caught at the
            // bottom and only logged, so no shared networks are loaded.
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // All three address parts must be present to build the path. Otherwise the method
            // returns without touching the database.
            if (addressList != null && !addressList.isEmpty() && addressList.get(0).getCountryCode() != null && addressList.get(0).getAdminArea() != null && addressList.get(0).getPostalCode() != null) {
                String path = "/networks/" + addressList.get(0).getCountryCode() + "/" + addressList.get(0).getAdminArea() + "/" + addressList.get(0).getPostalCode();
                FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The snapshot value is turned into a JSON string with Gson and parsed
                        // with org.json on a new thread, so walking the results stays off the UI
                        // thread.
                        final String jsonElement = new Gson().toJson(dataSnapshot.getValue());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject(jsonElement);
                                    // Under "protected", each key holds one network object with
                                    // SSID, passWord, level, an address object carrying mLatitude
                                    // and mLongitude, and optional name and lastConnected.
                                    JSONObject protectedNetworks = object.optJSONObject("protected");
                                    // Distances are measured from the cached last-known location
                                    // at this moment, not from the location the lookup was made
                                    // for.
                                    Location location = Utility.getInstance().getLastKnownLocation();
                                    if (protectedNetworks != null) {
                                        for (final Iterator<String> keyIterator = protectedNetworks.keys(); keyIterator.hasNext(); ) {
                                            try {
                                                JSONObject networkInfo = protectedNetworks.getJSONObject(keyIterator.next());
                                                // Protected networks are kept only when they carry a
                                                // non-empty password.
                                                String pwd = networkInfo.optString("passWord");
                                                int level = networkInfo.optInt("level");
                                                if (!TextUtils.isEmpty(pwd)) {
                                                    double longitude = networkInfo.getJSONObject("address").getDouble("mLongitude");
                                                    double latitude = networkInfo.getJSONObject("address").getDouble("mLatitude");
                                                    // distanceBetween puts the distance in meters at
                                                    // index 0. For example, 1534.6 m becomes 1.5346 km
                                                    // and is formatted with at most two fraction digits
                                                    // as "1.53".
                                                    float[] distanceResults = new float[3];
                                                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distanceResults);
                                                    String SSID = networkInfo.getString("SSID");
                                                    String name = networkInfo.optString("name");
                                                    String lastConnected = networkInfo.optString("lastConnected");
                                                    DecimalFormat df = new DecimalFormat();
                                                    df.setMaximumFractionDigits(2);
                                                    double distanceInKm = distanceResults[0] / 1000.00;
                                                    // The sixth flag is true here and false for the free
                                                    // entries below, matching how scanCompleted sets it
                                                    // for WEP/WPA and open scan results. The entry has
                                                    // no ScanResult, so getMap either copies its fields
                                                    // onto a scanned entry or inserts it as it is.
                                                    WifiClass wifiClass = new WifiClass(null, SSID, false, false, false, true, df.format(distanceInKm), lastConnected, latitude, longitude, name, pwd);
                                                    wifiClass.level = level;
                                                    // Keyed by SSID, so a later entry with the same name
                                                    // replaces an earlier one. The free loop runs after
                                                    // this one, so a free entry wins over a protected
                                                    // one with the same SSID.
                                                    mapFromRtDb.put(SSID, wifiClass);
                                                }
                                            } catch (JSONException e) {

                                            }
                                        }
                                    }
                                    // Free networks take every entry, with no password check, and
                                    // store an empty password.
                                    JSONObject freeNetworks = object.optJSONObject("free");
                                    if (freeNetworks != null) {
                                        for (final Iterator<String> keyIterator = freeNetworks.keys(); keyIterator.hasNext(); ) {
                                            try {
                                                JSONObject networkInfo = freeNetworks.getJSONObject(keyIterator.next());
                                                int level = networkInfo.optInt("level");
                                                double longitude = networkInfo.getJSONObject("address").getDouble("mLongitude");
                                                double latitude = networkInfo.getJSONObject("address").getDouble("mLatitude");
                                                float[] distanceResults = new float[3];
                                                Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distanceResults);
                                                String SSID = networkInfo.getString("SSID");
                                                // The inner catch and the outer catch both drop only
                                                // the current entry, so one bad record never stops
                                                // the rest of the list.
                                                try {
                                                    String name = networkInfo.optString("name");
                                                    String lastConnected = networkInfo.optString("lastConnected");
                                                    DecimalFormat df = new DecimalFormat();
                                                    df.setMaximumFractionDigits(2);
                                                    double distanceInKm = distanceResults[0] / 1000.00;
                                                    WifiClass wifiClass = new WifiClass(null, SSID, false, false, false, false, df.format(distanceInKm), lastConnected, latitude, longitude, name, "");
                                                    wifiClass.level = level;
                                                    mapFromRtDb.put(SSID, wifiClass);
                                                } catch (Exception e) {
                                                    continue;
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when the whole payload is not a JSON object. For
                                    // example, an empty path makes Gson produce "null", which
                                    // JSONObject rejects, and nothing is added.
                                    e.printStackTrace();
                                } finally {
                                    // Runs whether or not parsing succeeded. notifyDataSetChanged
                                    // touches WifiManager and the fragments, so it is posted back
                                    // to the UI thread.
                                    HomeActivity.this.runOnUiThread(new Runnable() {
                                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the node one level above the postal-code path, for example /networks/US/Ohio, from the
     * first address in the list. Both callbacks are empty, so the data read is not stored
     * anywhere.
     */
    private void loadCompleteCity(List<Address> addressList) {
        String path = "/networks/" + addressList.get(0).getCountryCode() + "/" + addressList.get(0).getAdminArea();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Asks Play Billing for the details of the single in-app product "free_wifi_adblocker_new".
     * The callback runs asynchronously after onCreate has already built the menu.
     */
    private void querySKU() {
        List<String> skuList = new ArrayList<>();
        skuList.add("free_wifi_adblocker_new");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        int response = billingResult.getResponseCode();
                        if (response == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                if ("free_wifi_adblocker_new".equals(sku)) {
                                    // Caching the product and invalidating the menu makes
                                    // onCreateOptionsMenu run again, which is how the ad-blocker
                                    // item becomes visible.
                                    skuDetail = skuDetails;
                                    HomeActivity.this.invalidateOptionsMenu();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also connected in onCreate. onStop disconnects it, so this call reconnects it each time
        // the activity returns to the foreground.
        googleApiClient.connect();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        receiver = new WifiManagerBroadCastReceiver(wifiManager, this, false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);
        // Repeats the onCreate check, so Wi-Fi turned off while the activity was stopped is
        // switched back on when it returns, unless a hotspot is running.
        if (!wifiManager.isWifiEnabled() && !ApManager.isApOn(HomeActivity.this)) {
            Toast.makeText(getApplicationContext(), R.string.enabling_wi_fi, Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Walks every saved row and adds its SSID to both the All and Favourites maps, skipping any
     * SSID already present so an entry built from a scan result is not replaced. The entry's fifth
     * flag is true only when the row matches the connected network in its quoted form.
     */
    public void fillFavouritesAndFreeMapFromDb() {
        Cursor wifiTableCursor = wiFiDBHelper.getAllRows();
        if (wifiTableCursor != null && wifiTableCursor.moveToFirst()) {
            while (!wifiTableCursor.isAfterLast()) {
                // Each row is read by its "ssid" column, and these rows are the same ones that
                // make scanCompleted treat an open network as saved.
                String wifiSSID = wifiTableCursor.getString(wifiTableCursor.getColumnIndex("ssid"));
                if (!allMap.containsKey(wifiSSID)) {
                    if (isWifiConnected && connectedWifiInfo != null && connectedWifiInfo.getSSID().equals("\"" + wifiSSID + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, true, false, "", "", 0, 0, "", "");
                        allMap.put(wifiSSID, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, false, false, "", "", 0, 0, "", "");
                        allMap.put(wifiSSID, wifiClass);
                    }
                }
                if (!favouriteMap.containsKey(wifiSSID)) {
                    if (isWifiConnected && connectedWifiInfo != null && connectedWifiInfo.getSSID().equals("\"" + wifiSSID + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, true, false, "", "", 0, 0, "", "");
                        favouriteMap.put(wifiSSID, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, false, false, "", "", 0, 0, "", "");
                        favouriteMap.put(wifiSSID, wifiClass);
                    }
                }
                wifiTableCursor.moveToNext();
            }
        }
        wifiTableCursor.close();
    }

    /**
     * Same walk as fillFavouritesAndFreeMapFromDb but fills only the All map. scanCompleted uses
     * it so that each scan rebuild leaves favouriteMap alone.
     */
    public void fillFreeMapFromDb() {
        Cursor cursor = wiFiDBHelper.getAllRows();
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String wifiSSID = cursor.getString(cursor.getColumnIndex("ssid"));
                if (!allMap.containsKey(wifiSSID)) {
                    if (isWifiConnected && connectedWifiInfo.getSSID().equals("\"" + wifiSSID + "\"")) {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, true, false, "", "", 0, 0, "", "");
                        allMap.put(wifiSSID, wifiClass);
                    } else {
                        WifiClass wifiClass = new WifiClass(null, wifiSSID, true, false, false, false, "", "", 0, 0, "", "");
                        allMap.put(wifiSSID, wifiClass);
                    }
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    @Override
    public void scanCompleted(ArrayList<ScanResult> results) {
        if (wiFiPagerAdapter != null) {
            allMap.clear();
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectedWifiInfo = wifiManager.getConnectionInfo();
            if (connectedWifiInfo != null) {
                isWifiConnected = true;
            } else {
                isWifiConnected = false;
            }
            fillFreeMapFromDb();
            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                String capabilities = result.capabilities;
                // Any capability string containing WEP or WPA (which also covers WPA2) counts as
                // secured. Secured networks go only into the All map and are never looked up in
                // the saved table.
                if (capabilities.toUpperCase().contains("WEP") || capabilities.toUpperCase().contains("WPA") ||
                        capabilities.toUpperCase().contains("WPA2")) {

                    // The connected check here ignores case, while the open-network branches below
                    // compare case-sensitively.
                    if (isWifiConnected && connectedWifiInfo.getSSID().equalsIgnoreCase("\"" + result.SSID + "\"")) {
                        allMap.put(result.SSID, new WifiClass(result, result.SSID, false, true, true, true, "", "", 0, 0, "", ""));
                    } else {
                        allMap.put(result.SSID, new WifiClass(result, result.SSID, false, true, false, true, "", "", 0, 0, "", ""));
                    }
                } else {
                    // For an open network, a saved row marks it as a favourite in both maps.
                    // Without one it goes only into the All map with the favourite flag false.
                    Cursor wifiTableCursor = wiFiDBHelper.getData(result.SSID);
                    if (wifiTableCursor != null && wifiTableCursor.moveToFirst()) {
                        if (isWifiConnected && connectedWifiInfo.getSSID().equals("\"" + result.SSID + "\"")) {
                            allMap.put(result.SSID, new WifiClass(result, result.SSID, true, true, true, false, "", "", 0, 0, "", ""));
                            favouriteMap.put(result.SSID, new WifiClass(result, result.SSID, true, true, true, false, "", "", 0, 0, "", ""));
                        } else {
                            allMap.put(result.SSID, new WifiClass(result, result.SSID, true, true, false, false, "", "", 0, 0, "", ""));
                            favouriteMap.put(result.SSID, new WifiClass(result, result.SSID, true, true, false, false, "", "", 0, 0, "", ""));
                        }
                    } else {
                        if (isWifiConnected && connectedWifiInfo.getSSID().equals("\"" + result.SSID + "\"")) {
                            allMap.put(result.SSID, new WifiClass(result, result.SSID, false, true, true, false, "", "", 0, 0, "", ""));
                        } else {
                            allMap.put(result.SSID, new WifiClass(result, result.SSID, false, true, false, false, "", "", 0, 0, "", ""));
                        }
                    }
                    // Closes each per-result cursor inside the loop, so a large scan does not
                    // leave one cursor open per result.
                    wifiTableCursor.close();
                }


            }
            // Only the All (0) and Favourites (2) pages show these maps, so only those two
            // fragments are told to rebuild their lists.
            if (wiFiPagerAdapter.getRegisteredFragment(0) != null) {
                ((WiFiFragment) wiFiPagerAdapter.getRegisteredFragment(0)).setWiFiFragmentRecyclerViewAdapter(false);
            }

            if (wiFiPagerAdapter.getRegisteredFragment(2) != null) {
                ((WiFiFragment) wiFiPagerAdapter.getRegisteredFragment(2)).setWiFiFragmentRecyclerViewAdapter(false);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void notifyDataSetChanged() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
            connectedWifiInfo = wifiManager.getConnectionInfo();
            if (connectedWifiInfo != null) {
                isWifiConnected = true;
            }
        } else {
            connectedWifiInfo = null;
            isWifiConnected = false;
            // All is refilled before Favourites is cleared. fillFavouritesAndFreeMapFromDb then
            // skips SSIDs already in All, so each saved network appears there once.
            allMap.clear();
            fillFreeMapFromDb();
            favouriteMap.clear();
            fillFavouritesAndFreeMapFromDb();
            if (wiFiPagerAdapter != null && wiFiPagerAdapter.getRegisteredFragmentsList().size() > 0) {
                ((WiFiFragment) wiFiPagerAdapter.getRegisteredFragment(0)).setWiFiFragmentRecyclerViewAdapter(false);
                ((WiFiFragment) wiFiPagerAdapter.getRegisteredFragment(2)).setWiFiFragmentRecyclerViewAdapter(false);
            }
        }
    }

    /**
     * Opens the Play purchase sheet for the given product, and the outcome is delivered to
     * onPurchasesUpdated.
     */
    public void startBillingFlow(SkuDetails skuDetail) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Utility.permission = true;
        mRewardedVideoAd.pause(this);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver registered in onStart before the activity stops, so scan
        // callbacks no longer reach a stopped activity.
        unregisterReceiver(receiver);
        super.onStop();
        googleApiClient.disconnect();
    }

    @Override
    public Map<String, WifiClass> getMap(int type) {
        if (type == 0) {
            for (String key : mapFromRtDb.keySet()) {
                if (allMap.containsKey(key)) {
                    WifiClass wifiClass = allMap.get(key);
                    // For example, a scanned open network "Cafe" with a shared protected entry
                    // takes that entry's password, and its isProtected becomes true.
                    wifiClass.password = mapFromRtDb.get(key).password;
                    wifiClass.lastConnected = mapFromRtDb.get(key).lastConnected;
                    wifiClass.lastConnectedName = mapFromRtDb.get(key).lastConnectedName;
                    wifiClass.isProtected = mapFromRtDb.get(key).isProtected;
                    wifiClass.level = mapFromRtDb.get(key).level;
                    allMap.put(key, wifiClass);
                } else {
                    allMap.put(key, mapFromRtDb.get(key));
                }
            }
            return allMap;
        }
        return favouriteMap;
    }

    @Override
    public void showUndoViaSnackBarInActivity(final String wiFiSSID, final WifiClass wifiClass) {
        Snackbar undobar = Snackbar.make(viewPager, "Removed " + wiFiSSID, Snackbar.LENGTH_LONG)
                .setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wiFiDBHelper.insertFavourite(wiFiSSID);
                        wifiClass.setIsFavourite(true);
                        favouriteMap.put(wiFiSSID, wifiClass);
                        if (wifiClass.isInRange()) {
                            favouriteMap.put(wiFiSSID, wifiClass);
                        }
                        wiFiPagerAdapter.notifyDataSetChanged();
                    }
                });
        undobar.setActionTextColor(getResources().getColor(R.color.wifi_green_dark));
        View sbView = undobar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.wifi_blue));
        // The Material snackbar text view is looked up by its library id so it can be made white
        // against the blue background.
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        undobar.show();
    }

    /**
     * Builds the rating prompt: ratings that clear the threshold of 3 go to the store handler, and
     * the rest go to the failed handler. Each handler logs an analytics event with the rating and
     * dismisses the dialog.
     */
    public void showRatingDialog() {
        new RatingDialog.Builder(this)
                .session(2)
                .threshold(3)
                .title("How was your experience with us?")
                .titleTextColor(R.color.black)
                .positiveButtonText("Not Now")
                .negativeButtonText("Never")
                .positiveButtonTextColor(R.color.black)
                .negativeButtonTextColor(R.color.black)
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .ratingBarColor(R.color.bronze)
                .playstoreUrl("https://play.google.com/store/apps/details?id=com.fensaro.freewifi")
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        // Utility.setRate is called only when a store app can handle the intent,
                        // so without one the "rate" check in onCreate will show the dialog again.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fensaro.freewifi"));
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                            Utility.setRate(HomeActivity.this);
                        }
                        ratingDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putDouble("rating", rating);
                        mFirebaseAnalytics.logEvent("thresholdcleared", bundle);
                        Toast.makeText(HomeActivity.this, "Please rate us on play store.", Toast.LENGTH_SHORT).show();
                    }
                })
                .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                    @Override
                    public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        // A low rating also marks the app as rated, so the prompt is not shown
                        // again on later launches.
                        Utility.setRate(HomeActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putDouble("rating", rating);
                        mFirebaseAnalytics.logEvent("thresholdfailed", bundle);
                        ratingDialog.dismiss();
                        Toast.makeText(HomeActivity.this, "Thanks for letting us know your ratings", Toast.LENGTH_SHORT).show();
                    }
                })
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thresholdCleared) {

                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {

                    }
                }).build().show();
    }

    @Override
    public void isConnecting(boolean b) {
    }


    @Override
    public void setWindowToken(IBinder windowToken) {
        this.windowToken = windowToken;
    }

    @Override
    public IBinder getWindowToken() {
        return this.windowToken;
    }


    /**
     * Requires toolbar and mDrawerLayout to be assigned first, which is why onCreate calls it
     * after both lookups. The drawer fragment comes from the layout, not from a transaction.
     */
    public void setUpNavigationDrawer() {
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, toolbar);
    }

    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.toggleDrawer();
        } else if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
        }
    }

    @Override
    public void openActivity(String activityName) {
        switch (activityName) {
            case "settings":
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                overridePendingTransition(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
                break;
            case "about_us":
                startActivity(new Intent(HomeActivity.this, AboutUsActivity.class));
                overridePendingTransition(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_right);
                break;
            default:
        }

    }

    /**
     * Logs the toggle to analytics, then starts or stops WifiScanningService. On API 26 and above,
     * with notifications enabled, it starts as a foreground service; otherwise it uses a plain
     * startService.
     */
    private void toggleServiceState(Context context, boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("servicestate", enable);
        mFirebaseAnalytics.logEvent("toggleservice", bundle);
        Intent intent = new Intent(context, WifiScanningService.class);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utility.isNotifcationEnabled(context)) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(intent);
        }
    }

    /**
     * Pages are fixed by position: 0 All and 2 Favourites (both WiFiFragment), 1 Offers, 3 hotspot
     * sharing. registeredFragments is indexed by the same position so the activity can reach the
     * live fragments.
     */
    public static class WiFiPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> registeredFragments = new ArrayList<>();
        private final Context context;
        int size;

        WiFiPagerAdapter(Context context, int size, FragmentManager fm) {
            super(fm);
            this.size = size;
            this.context = context;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 3) {
                fragment = HotSpotFragment.newInstance(position);
            } else if (position == 1) {
                fragment = OffersFragment.newInstance(position);
            } else {
                fragment = WiFiFragment.newInstance(position);
            }
            // Inserts at index position and shifts later entries along. getRegisteredFragment
            // reads back by that same index.
            registeredFragments.add(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return size;
        }

        public List<Fragment> getRegisteredFragmentsList() {
            return registeredFragments;
        }

        @Nullable
        public Fragment getRegisteredFragment(int position) {
            // Returns null for a position not yet created, which is why callers null-check before
            // casting.
            if (registeredFragments.size() > position) {
                final Fragment fragment = registeredFragments.get(position);
                if (fragment != null) {
                    return fragment;
                }
            }
            return null;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.tab_all);
                case 1:
                    return "Offers";
                case 2:
                    return context.getString(R.string.tab_favourites);
                case 3:
                    return context.getString(R.string.share_wifi);
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < registeredFragments.size(); i++) {
                if (registeredFragments.get(i) instanceof WiFiFragment) {
                    WiFiFragment fragment = (WiFiFragment) registeredFragments.get(i);
                    fragment.setWiFiFragmentRecyclerViewAdapter(false);
                }
            }
        }
    }

    /**
     * Shows the rewarded ad only after it has loaded, and otherwise does nothing.
     */
    public void showRewardedVideoAd() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED grants ad blocking. A pending purchase is left alone until a later
        // update. Granting stores the order id and rebuilds the menu, which hides the purchase
        // item.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            /***GIVE USER WIFIAPBLOCKER ***/
            User.getInstance().setAdBlocking(true, purchase.getOrderId());
            HomeActivity.this.invalidateOptionsMenu();
            // A purchase not yet acknowledged is consumed. The consume callback is empty, so its
            // outcome is not checked.
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {

                    }
                });

            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK && response!=null && response.getError()==null) {
                // Successfully signed in
                User.getInstance().createUserFromFirebase();
                loginView.setVisibility(View.GONE);
                Location lastKnownLocation = Utility.getInstance().getLastKnownLocation();
                if (lastKnownLocation != null && FirebaseAuth.getInstance().getCurrentUser()!=null) {
                    checkAndSaveMapFromRtdb(lastKnownLocation);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the rewarded ad together with the activity, matching the pause and resume
        // calls.
        mRewardedVideoAd.destroy(this);
    }

    @Override
    public void onResume() {
        // The ad is resumed before super.onResume, the reverse of onPause, where it is paused
        // after super.onPause.
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
