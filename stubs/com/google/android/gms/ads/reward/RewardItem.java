/* Stand-in for the ads service's reward (com.google.android.gms.ads.reward). */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
