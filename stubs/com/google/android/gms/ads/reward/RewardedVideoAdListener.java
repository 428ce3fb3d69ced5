/* Stand-in for the ads service's rewarded video listener (com.google.android.gms.ads.reward). */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdClosed();
}
