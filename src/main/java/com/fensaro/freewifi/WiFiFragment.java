/*
 * Fragment that shows one list of Wi-Fi networks, the list being chosen by an integer type passed
 * through newInstance. The host activity supplies the data through GetMapInterface: getMap(type)
 * feeds a new WiFiFragmentAdapter, and undo requests from that adapter go back to the host's
 * showUndoViaSnackBarInActivity. Type 0 also shows a share prompt and the stored connection count.
 * A share tap sets a flag that onStart turns into one share credit when the fragment starts again.
 * Without fine location permission the list is hidden and a button to the app's system settings
 * page is shown instead.
 */
package com.fensaro.freewifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.Map;

public class WiFiFragment extends Fragment {

    private RecyclerView wifiRecyclerView;

    private TextView levelIndicator;
    private GetMapInterface getMapInterface;
    /**
     * Root of the permission prompt; shown in place of the list while fine location is not
     * granted.
     */
    private View providepermission;
    /**
     * Read from the arguments in onCreate; it stays 0 when no arguments were given, which selects
     * the layout with the share prompt.
     */
    private int fragmentType;
    /**
     * Set by a share tap and cleared in onStart, so each tap is credited once. Because the
     * instance is retained, the flag survives a rotation while the chooser is open.
     */
    private boolean shareClicked = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentType = getArguments().getInt("FragmentType");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity hosts are cast. A host that does not implement GetMapInterface fails here
        // with a message naming it, rather than failing later on first use.
        if (context instanceof Activity) {
            try {
                getMapInterface = (GetMapInterface) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement GetMapInterface");
            }
        }
    }

    public WiFiFragment() {
        // Keeps this instance across configuration changes, so its fields hold their values while
        // the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.wifi_fragment, container, false);
        // Hides the soft keyboard when the host has a window token stored.
        if (getMapInterface.getWindowToken() != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getMapInterface.getWindowToken(), 0);
        }
        wifiRecyclerView = v.findViewById(R.id.wifi_recycled_view);
        wifiRecyclerView.addOnItemTouchListener(new WifiListOnClickListener(getActivity(), new WifiListOnClickListener.onItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

        }));
        wifiRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        wifiRecyclerView.setLayoutManager(layoutManager);

        setWiFiFragmentRecyclerViewAdapter(true);

        levelIndicator = v.findViewById(R.id.level_indicator);

        LinearLayout adLayoutContainer = v.findViewById(R.id.adView);
        // The banner is created in code, loaded through AdManager and added to the container from
        // the layout.
        AdView adView = new AdView(getActivity());
        AdManager.getInstance()
                .loadAdView(getActivity(), adView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adLayoutContainer.addView(adView);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        providepermission = view.findViewById(R.id.provide_permission);
        // Only type 0 gets the share prompt and the connection count; other types hide the prompt.
        if (fragmentType != 0) {
            view.findViewById(R.id.share_prompt).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.share_prompt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Intent with text, subject, type and title
                    Bundle params = new Bundle();
                    // Logged with an empty bundle; Utility.mFirebaseAnalytics is assigned on a
                    // background thread during Utility.onCreate.
                    Utility.mFirebaseAnalytics
                            .logEvent("shareClickedWifiScreen", params);

                    // Only records the tap; the credit is added in onStart, whether or not the
                    // user actually sends anything.
                    shareClicked = true;
                    String text = getResources().getString(R.string.share_app_text);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // Add data (subject and text) to the intent
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    // Here we're setting the title of the content
                    String title = getResources().getString(R.string.share_app_title);

                    // Show the Sharesheet
                    startActivity(Intent.createChooser(intent, title));
                }
            });
            TextView countView = view.findViewById(R.id.count);
            // Shows the connection counter from the main preference file, or 0 when the key is
            // absent.
            if (Utility.getPreferences(getActivity()).contains("connections")) {
                countView.setText(Utility.getPreferences(getActivity()).getInt("connections", 0) + "");
            } else {
                countView.setText("0");
            }
        }

        // Checked here and again in onStart, which also runs when the user comes back from the
        // settings screen, so the views follow a grant made there. The button is set INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            view.findViewById(R.id.provide_permission_text).setVisibility(View.VISIBLE);
            providepermission.setVisibility(View.VISIBLE);
            wifiRecyclerView.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.provide_permission_text).setVisibility(View.GONE);
            providepermission.setVisibility(View.INVISIBLE);
            wifiRecyclerView.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.provide_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Direct user to Settings Page
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package: URI with this app's name opens its system details page, where
                // permissions can be granted.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }


    /**
     * Builds a fresh adapter over the host's current map for this type on every call, so the list
     * shows whatever the host holds at that moment.
     */
    void setWiFiFragmentRecyclerViewAdapter(boolean firstTime) {
        Map<String, WifiClass> map = getMapInterface.getMap(fragmentType);
        WiFiFragmentAdapter adapter = new WiFiFragmentAdapter(getActivity(), map, fragmentType, instantiateAdapterInterface(), firstTime);
        wifiRecyclerView.setAdapter(adapter);
    }

    static WiFiFragment newInstance(int fragmentType) {
        Bundle args = new Bundle();
        args.putInt("FragmentType", fragmentType);
        WiFiFragment fragment = new WiFiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adapter callback that forwards undo requests to the host, which owns the snackbar.
     */
    private WiFiFragmentAdapter.ShowUndo instantiateAdapterInterface() {
        return new WiFiFragmentAdapter.ShowUndo() {
            @Override
            public void showUndoViaSnackBar(String ssid, WifiClass wifiClass) {
                getMapInterface.showUndoViaSnackBarInActivity(ssid, wifiClass);
            }


        };
    }

    /**
     * Contract the host activity implements; onAttach casts the host to it.
     */
    public interface GetMapInterface {
        public Map<String, WifiClass> getMap(int fragmentType);

        public void setWindowToken(IBinder windowToken);

        public IBinder getWindowToken();

        public void showUndoViaSnackBarInActivity(String ssid, WifiClass wifiClass);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The badge is drawn before the share credit below is added, so a new credit shows from
        // the next start.
        Utility.setLevelAttributes(levelIndicator);
        if (shareClicked) {
            // Adds one share, worth 5 points in Utility.getPoints.
            Utility.incrementSharedPreference(getActivity());
            shareClicked = false;
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            providepermission.findViewById(R.id.provide_permission_text).setVisibility(View.VISIBLE);
            providepermission.setVisibility(View.VISIBLE);
            wifiRecyclerView.setVisibility(View.GONE);
        } else {
            providepermission.findViewById(R.id.provide_permission_text).setVisibility(View.GONE);
            providepermission.setVisibility(View.INVISIBLE);
            wifiRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
