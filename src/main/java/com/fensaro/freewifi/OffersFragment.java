/*
 * Shows the saved connection and share counts, a level indicator and two banner ads, with buttons
 * to share the app, rate it or watch a rewarded ad. The share and rate buttons set a flag and
 * leave through another screen. When onStart next runs, the flag raises the stored share count and
 * the counter is redrawn. Both counts come from Utility.getPreferences, under the keys
 * "connections" and "shares".
 */
package com.fensaro.freewifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;

public class OffersFragment extends Fragment {
    /**
     * Set by the share and rate clicks, consumed and cleared in onStart.
     */
    private boolean shareClicked = false;
    private TextView levelIndicator;
    private TextView share;
    public OffersFragment() {
    }

    /**
     * Stores the given type as the "FragmentType" int argument. Arguments survive the fragment
     * being recreated, which constructor fields would not.
     */
    static OffersFragment newInstance(int type){
        Bundle bundle = new Bundle();
        bundle.putInt("FragmentType", type);
        OffersFragment fragment = new OffersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.offers_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.count)).setText(""+Utility.getPreferences(getContext()).getInt("connections", 0));
        // The share count is read once here and then only refreshed in onStart after a flagged
        // return.
        share = view.findViewById(R.id.share_count);
        share.setText(""+Utility.getPreferences(getContext()).getInt("shares", 0));
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Utility.mFirebaseAnalytics.logEvent("shareClicked", bundle);
                // The flag is set before the chooser opens, so the count rises when the user comes
                // back even if nothing was shared.
                shareClicked = true;
                String shareText = getResources().getString(R.string.share_app_text);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_app_title)));
            }
        });
        view.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Utility.mFirebaseAnalytics.logEvent("rateUsClicked", bundle);
                // The rate click also sets the share flag. A later onStart after rating therefore
                // raises the same "shares" count.
                shareClicked = true;
                rateUs();
            }
        });
        view.findViewById(R.id.watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives while detached does nothing. The cast requires the host
                // activity to be HomeActivity, which shows the rewarded ad.
                if (getActivity() != null) {
                    Bundle bundle = new Bundle();
                    Utility.mFirebaseAnalytics.logEvent("watchClicked", bundle);
                    ((HomeActivity) getActivity()).showRewardedVideoAd();
                }
            }
        });
        levelIndicator = view.findViewById(R.id.level_indicator);

        LinearLayout adLayout = view.findViewById(R.id.adView2);
        // Each banner is built in code, loaded through AdManager with its own unit id, and then
        // added into its container layout.
        AdView bannerAd = new AdView(getActivity());
        AdManager.getInstance().loadAdView(getActivity(), bannerAd,"ca-app-pub-0000000000000000/0000000001");
        adLayout.addView(bannerAd);

        LinearLayout adLayout2 = view.findViewById(R.id.adView3);
        AdView bannerAd2 = new AdView(getActivity());
        AdManager.getInstance().loadAdView(getActivity(), bannerAd2,"ca-app-pub-0000000000000000/0000000002");
        adLayout2.addView(bannerAd2);
    }

    private void rateUs(){
        RateUsDialogFragment rateUsDialogFragment = new RateUsDialogFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        rateUsDialogFragment.show(fragmentManager, "RATE_US_DIALOG");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. Only a start that follows a share or rate click raises the stored
        // count, so each click counts once.
        if (shareClicked){
            Utility.incrementSharedPreference(getActivity());
            shareClicked = false;
            share.setText(""+Utility.getPreferences(getContext()).getInt("shares", 0));
        }
        // The level indicator is recomputed on every start, so it follows any change in the
        // counts.
        Utility.setLevelAttributes(levelIndicator);
    }
}
