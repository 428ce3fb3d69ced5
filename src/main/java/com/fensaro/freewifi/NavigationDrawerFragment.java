/*
 * Drives the app's side drawer menu. It shows and changes the scanning-service and hotspot
 * switches, signs the user in or out through FirebaseUI, opens the share chooser and the rate
 * dialog, and passes "about_us" and "settings" requests to the host activity. The host must
 * implement both OpenActivityInterface and WiFiFragment.GetMapInterface. It must also call setUp
 * once the fragment is attached, because that wires the ActionBarDrawerToggle. The toggle's open
 * callback re-reads the switch states each time the drawer opens.
 */
package com.fensaro.freewifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

/**
 * One click listener serves every clickable item in the drawer layout, and onClick dispatches on
 * the view id.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener{
    /**
     * Stored in onAttach. It is used later for preferences, service start and stop, hotspot calls
     * and toasts.
     */
    Context context;
    private Switch toggleServiceSwitch, toggleHotspotSwitch;
    /**
     * Both interface fields are cast from the host activity in onAttach. The map interface only
     * supplies the window token used to hide the keyboard.
     */
    private OpenActivityInterface openActivityInterface;
    private WiFiFragment.GetMapInterface getMapInterface;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private TextView signInLabel;

    /**
     * Holds the toggle's indicator state captured when the drawer opens, so that the close
     * callback can restore it.
     */
    private boolean mLastDrawerState;

    /**
     * Implemented by the host activity. This fragment passes the key "about_us" or "settings".
     */
    public interface OpenActivityInterface {
        void openActivity(String activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Only an Activity context is cast. A host that lacks either interface makes the cast
        // fail, and the ClassCastException is rethrown with a clearer message.
        if (context instanceof Activity){
            try {
                Activity activity = (Activity) context;
                openActivityInterface = (OpenActivityInterface) activity;
                getMapInterface = (WiFiFragment.GetMapInterface) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OpenActivityInterface");
            }
        }
    }

    /**
     * Request code for the FirebaseUI sign-in screen, matched again in onActivityResult.
     */
    private int RC_SIGN_IN = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.navigation_drawer_fragment, container, false);
        // Posted so that it runs after the root has been attached and has
        // DrawerLayout.LayoutParams. The isAdded check stops getResources from being called after
        // the fragment has left its activity. 200 dp is converted to pixels and then truncated; at
        // a density of 2.0 the drawer becomes 400 px wide.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    float dp = 200.0f;
                    int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
                    // The cast requires this view to be a direct child of a DrawerLayout.
                    DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) view.getLayoutParams();
                    params.width = pixels;
                    view.setLayoutParams(params);
                }
            }
        });
        toggleServiceSwitch = view.findViewById(R.id.checkbox_wifi_service);
        toggleHotspotSwitch = view.findViewById(R.id.checkbox_hotspot);
        // The switches' checked states are not set here. setUpSwitches fills them in when the
        // drawer opens.
        toggleServiceSwitch.setOnClickListener(this);
        toggleHotspotSwitch.setOnClickListener(this);

        return view;
    }
    /**
     * Mirrors the saved service preference and the live hotspot state into the switches.
     * setChecked does not fire the click listener, so no service is started or stopped by this.
     */
    private void setUpSwitches(){
        if (Utility.isServiceEnabled(context)){
            toggleServiceSwitch.setChecked(true);
        }else{
            toggleServiceSwitch.setChecked(false);
        }

        if (ApManager.isApOn(context)){
            toggleHotspotSwitch.setChecked(true);
        }else{
            toggleHotspotSwitch.setChecked(false);
        }

    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionTextView = view.findViewById(R.id.version);
        versionTextView.setText(getResources().getString(R.string.version)+" 3.3.3");
        LinearLayout settingsLayout = view.findViewById(R.id.action_settings);
        LinearLayout aboutLayout = view.findViewById(R.id.about_us);
        LinearLayout share = view.findViewById(R.id.share_it);
        LinearLayout rate = view.findViewById(R.id.rate_us);
        LinearLayout signingLayout = view.findViewById(R.id.signing_layout);
        signInLabel = signingLayout.findViewById(R.id.signin);
        // The label reflects the Firebase user that exists at view creation. onClick and
        // onActivityResult update it later.
        if (FirebaseAuth.getInstance().getCurrentUser() == null){
            signInLabel.setText(getString(R.string.sign_in));
        }else{
            signInLabel.setText(getString(R.string.sign_out));
        }
        signingLayout.setOnClickListener(this);
        rate.setOnClickListener(this);
        share.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // getActivity must be non-null here, so setUp only works after attach. isDrawerOpen and
        // toggleDrawer both pass this container view to the DrawerLayout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_closed  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Runs before the isAdded check, so the switches refresh on every open and pick up
                // state changes made while the drawer was closed.
                setUpSwitches();
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The indicator is forced on while the drawer is open, and the previous value is
                // put back in onDrawerClosed.
                mLastDrawerState = mDrawerToggle.isDrawerIndicatorEnabled();
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                // The soft keyboard is hidden only when the map side has a window token to hide it
                // from.
                if (getMapInterface.getWindowToken() != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getMapInterface.getWindowToken(), 0);
                }
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                if (!isAdded()) {
                    return;
                }
                mDrawerToggle.setDrawerIndicatorEnabled(mLastDrawerState);
            }
        };
        // Defer code dependent on restoration of previous instance state.
        mDrawerToggle.syncState();
        // syncState runs once now and once again after the next layout pass, so the indicator
        // matches the drawer whether or not the drawer state has been restored yet.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registers the toggle as the drawer listener, which is what makes the open and close
        // overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }


    /**
     * Call this only after setUp. Otherwise isDrawerOpen returns false and openDrawer runs on a
     * null layout.
     */
    public void toggleDrawer() {
        if(isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.share_it:
                shareApp();
                break;
            case R.id.rate_us:
                rateUs();
                break;
            case R.id.about_us:{
                openActivityInterface.openActivity("about_us");
            }
                break;
            case R.id.action_settings: {
                openActivityInterface.openActivity("settings");
            }
            break;
            case R.id.checkbox_wifi_service:
                Intent intent = new Intent(context, WifiScanningService.class);
                // Switch flips its own checked state before it calls the click listener, so
                // checked here is the new state. That state is saved first and then decides
                // whether the service is started or stopped.
                Checkable button = (Checkable)v;
                boolean checked = button.isChecked();
                Utility.toggleServicePrefs(context, checked);
                if (checked)
                {
                    context.startService(intent);
                }
                else
                {
                    context.stopService(intent);
                }
                break;
            case R.id.signing_layout:{
                // With no user, FirebaseUI offers email and Google sign-in, and the result comes
                // back to onActivityResult under RC_SIGN_IN. With a user, the click signs out and
                // resets the label at once.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build(),new AuthUI.IdpConfig.GoogleBuilder().build());
                    startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers).setTheme(R.style.LoginTheme).setLogo(R.drawable.app_icon).build(), RC_SIGN_IN);
                }else{
                    User.getInstance().signout();
                    signInLabel.setText(getString(R.string.sign_in));
                    Toast.makeText(context, "Signed Out successfully",Toast.LENGTH_LONG).show();
                }
            } break;
            // The switch's own checked state is not read here. Where the toggle fails the switch
            // flips back; it is set again from ApManager.isApOn the next time the drawer opens.
            case R.id.checkbox_hotspot:{
                try {
                    ApManager.toggleHotspot(context);
                }catch (NoSuchMethodException ignored){ toggleHotspotSwitch.toggle(); }
                catch (IllegalAccessException ignored){ toggleHotspotSwitch.toggle(); }
                catch (InvocationTargetException ignored){ toggleHotspotSwitch.toggle(); }
            }break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A null response, or one that carries an error, skips creating the app user from the
            // Firebase account.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (response != null && response.getError() == null) {
               User.getInstance().createUserFromFirebase();
            }
            // The label is only updated on RESULT_OK, and it is read from the current Firebase
            // user rather than from the response.
            if (resultCode == Activity.RESULT_OK) {
                if (FirebaseAuth.getInstance().getCurrentUser() == null){
                    signInLabel.setText(getString(R.string.sign_in));
                }else{
                    signInLabel.setText(getString(R.string.sign_out));
                    Toast.makeText(context, "Signed In successfully",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Shows the rating prompt through the activity's fragment manager under the tag
     * "RATE_US_DIALOG".
     */
    private void rateUs(){
        RateUsDialogFragment rateUsDialogFragment = new RateUsDialogFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        rateUsDialogFragment.show(fragmentManager, "RATE_US_DIALOG");
    }

    /**
     * Sends the share text and subject as a plain-text ACTION_SEND through a chooser, so the user
     * picks the target app.
     */
    private void shareApp() {
        String shareText = getResources().getString(R.string.share_app_text);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_app_title)));
    }
}
