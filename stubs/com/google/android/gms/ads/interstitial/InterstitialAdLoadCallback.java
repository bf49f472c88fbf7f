/* Stand-in for Google Mobile Ads (not the real SDK): no ad network is reachable here, so no ad
 * ever loads and the failure callbacks run. Only the members the app calls. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
