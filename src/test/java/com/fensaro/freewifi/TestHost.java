/*
 * Gives every test the same host: rule runs reset, and placeDevice when asked, before each test
 * and close after it, while the static workManager field links reset, close and the workManager
 * accessor. reset replaces WorkManager with one whose executors run work inline, signs out,
 * empties the realtime database and the geocoder, and sets Utility's static flags. The remaining
 * helpers drive the UI: launch opens the launcher screen, answerSignIn and nextStarted carry a
 * user past sign-in, openHome chains them, and rows, row, findAll and text read what the screens
 * show; read reads the database.
 */
package com.fensaro.freewifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/** Does the host's part for the tests: a fresh WorkManager that runs work at enqueue, a clean process state, and a launch from the launcher. */
final class TestHost {
    private static WorkManagerImpl workManager;

    private static void reset() {
        Context app = RuntimeEnvironment.getApplication();
        // Runs each task on the calling thread, so enqueued work has finished when enqueue
        // returns.
        final Executor inline = Runnable::run;
        final SerialExecutor background = new SerialExecutor(inline);
        // Main-thread and background tasks both run inline, so WorkManager never hands work to
        // another thread that a test would have to wait for.
        TaskExecutor taskExecutor = new TaskExecutor() {
            @Override
            public void postToMainThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public Executor getMainThreadExecutor() {
                return inline;
            }

            @Override
            public void executeOnBackgroundThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public SerialExecutor getBackgroundExecutor() {
                return background;
            }
        };
        workManager = new WorkManagerImpl(app, new Configuration.Builder().setExecutor(inline).build(), taskExecutor, true);
        // With this delegate set, the app's WorkManager calls reach this instance rather than a
        // default one.
        WorkManagerImpl.setDelegate(workManager);
        FirebaseAuth.getInstance().signOut();
        User.getInstance().signout();
        // Clearing the root drops every value a previous test wrote.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Utility.permission = true;
        // The geocoder answers with no address until placeDevice sets one.
        PlaceGeocoder.addresses = Collections.emptyList();
        // Spins until Utility.mFirebaseAnalytics has been set; if nothing ever sets it, reset
        // never returns.
        while (Utility.mFirebaseAnalytics == null) {
            Thread.yield();
        }
    }

    static final double LATITUDE = 30.7333;
    static final double LONGITUDE = 76.7794;
    /**
     * The path is networks, then the country code, admin area and postal code that placeDevice
     * puts in the address: IN, Punjab and 160017.
     */
    static final String PLACE = "networks/IN/Punjab/160017";

    /** Location granted, a last known fix, and the geocoder's address for it. */
    static void placeDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // Granting fine location and enabling GPS lets the app read the last known fix set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        // An accuracy of 5 metres gives the fix a definite accuracy rather than none.
        location.setAccuracy(5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.US);
        address.setCountryCode("IN");
        address.setAdminArea("Punjab");
        address.setPostalCode("160017");
        address.setLatitude(LATITUDE);
        address.setLongitude(LONGITUDE);
        // The geocoder shadow returns this list, so the app resolves the fix to PLACE.
        PlaceGeocoder.addresses = Collections.singletonList(address);
    }

    /** The host's geocoder, answering every app instance with the address placeDevice set. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static, so placeDevice and reset set it once for every Geocoder the app creates.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        // 2412 MHz is channel 1 of the 2.4 GHz band; level is the signal in dBm.
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
    }

    /**
     * Answers the sign-in screen that the activity asked for: signs the email in through the
     * stand-in screen, or goes back from it when email is null.
     */
    static void answerSignIn(Activity from, String email) {
        // Takes the pending start-for-result off the queue so its request code can be used to
        // reply.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        ActivityController<SignInActivity> screen = Robolectric.buildActivity(SignInActivity.class, new Intent(request)).setup();
        if (email == null) {
            screen.get().onBackPressed();
        } else {
            // Relies on the sign-in screen's layout: the first child of the content view holds the
            // email field at index 0 and the submit button at index 1.
            ViewGroup form = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(email);
            form.getChildAt(1).performClick();
        }
        // Delivers whatever the screen set, success or back, to the caller's onActivityResult
        // under the matched request code.
        shadowOf(from).receiveResult(request, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    /** The next activity the context started of this class, passing over others. */
    static Intent nextStarted(Context context, Class<?> activity) {
        // Every intent read is taken off the queue, so the ones passed over are gone; implicit
        // intents, with no component, never match.
        for (Intent intent = shadowOf((android.content.ContextWrapper) context).getNextStartedActivity(); intent != null;
             intent = shadowOf((android.content.ContextWrapper) context).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** From the launcher to HomeActivity as a user goes: signed in with this email, or signed out. */
    static ActivityController<HomeActivity> openHome(String email) throws ClassNotFoundException {
        // The launcher screen first asks for sign-in; once answered, it starts HomeActivity, which
        // is then built from that very intent.
        Activity gate = launch().get();
        answerSignIn(gate, email);
        return Robolectric.buildActivity(HomeActivity.class, nextStarted(gate, HomeActivity.class)).setup();
    }

    /**
     * Depth first, parent before children; a view counts only if isShown, so children of a hidden
     * parent are visited but not collected.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The rows the list of this tab shows, each bound into its own row view. */
    static List<View> rows(HomeActivity home, int tab) {
        // Idling first lets pending fragment and adapter work finish before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = home.wiFiPagerAdapter.getRegisteredFragment(tab).getView().findViewById(R.id.wifi_recycled_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder of view type 0 is made and bound for every position, so the rows are
            // views of their own and not attached to the list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static View row(HomeActivity home, int tab, String ssid) {
        for (View row : rows(home, tab)) {
            // Matches the whole SSID text exactly; null is returned if no row shows it.
            if (text(row, R.id.ssid).equals(ssid)) {
                return row;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What the realtime database holds at the path. */
    static Object read(String path) {
        // A one-item array is used because the listener can only write to an effectively final
        // variable.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Holds the value only if the listener ran before addListenerForSingleValueEvent returned;
        // otherwise, or when the read is cancelled, this is null.
        return value[0];
    }

    /** Resets the host before each test and closes its WorkManager after; placed, the device also has a location. */
    static TestRule rule(final boolean placed) {
        return new ExternalResource() {
            @Override
            protected void before() {
                // reset comes before placeDevice because reset empties the geocoder that
                // placeDevice fills.
                reset();
                if (placed) {
                    placeDevice();
                }
            }

            @Override
            protected void after() {
                close();
            }
        };
    }

    private static void close() {
        // Closing the work database and clearing the delegate keeps the next test from reaching
        // this WorkManager.
        workManager.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    static WorkManagerImpl workManager() {
        // Null until the first reset, and after close it still names the closed instance.
        return workManager;
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as the launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named by the launch intent is loaded by name, so the manifest decides which
        // activity this is.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(launcher, intent).setup();
    }
}
