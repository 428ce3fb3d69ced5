/*
 * Keeps one shared instance that loads banners and rewarded videos into the views handed to it. It
 * also owns a single interstitial, created lazily on the first request and reused afterwards. Each
 * load and show first checks User's ad-free flag and returns without effect when it is set.
 * Callers request an interstitial ahead of time and show it later, and showing does nothing until
 * a load has finished.
 */
package com.fensaro.freewifi;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Loads and shows the app's banners, interstitial and rewarded video. Nothing loads or shows
 * while the user is ad-free. The interstitial is also asked for by the scanning service, which
 * has no activity, so the application context serves it.
 */
public class AdManager {
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000004";
    private static final String REWARDED_VIDEO_UNIT_ID = "ca-app-pub-0000000000000000/0000000005";
    private static AdManager instance;
    private InterstitialAd interstitialAd;

    /**
     * Synchronized so that callers on different threads get the same instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void initialize(Context context, String appId) {
        MobileAds.initialize(context.getApplicationContext(), appId);
    }

    public void loadAdView(Context context, AdView adView, String unitId) {
        if (User.getInstance().isAdBlocking()) {
            return;
        }
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.BANNER);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** A watched and rewarded video counts as one video; a closed one loads the next. */
    public void loadRewardedVideoAd(final RewardedVideoAd rewardedVideoAd) {
        if (User.getInstance().isAdBlocking()) {
            return;
        }
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Utility.incrementVideos(Utility.getInstance());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Calling the method again installs a fresh listener and starts the next load,
                // unless the user has become ad-free in the meantime.
                loadRewardedVideoAd(rewardedVideoAd);
            }
        });
        rewardedVideoAd.loadAd(REWARDED_VIDEO_UNIT_ID, new AdRequest.Builder().build());
    }

    /**
     * Synchronized with showInterstitial because the service and the screens share the one
     * interstitial field. A request made while an ad is already loaded leaves that ad in place
     * rather than replacing it.
     */
    public synchronized void requestNewInterstitial() {
        if (User.getInstance().isAdBlocking()) {
            return;
        }
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(Utility.getInstance());
            interstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);
        }
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public synchronized void showInterstitial() {
        if (!User.getInstance().isAdBlocking() && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
