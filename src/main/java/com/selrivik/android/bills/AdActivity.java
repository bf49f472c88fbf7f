package com.selrivik.android.bills;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/*
 * this activity shows an interstitial Ad
 */
public class AdActivity extends Activity {
    /**
     * Holds the loaded ad only from onAdLoaded until it is dismissed, fails to show or fails to
     * load. It is null at all other times.
     */
    private InterstitialAd interstitialAds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //Checking the network connectivity
            boolean isNetworkAvailable = isNetworkAvailable();
            if (!isNetworkAvailable) {
                finish();
            }
            // The completion listener is empty, so the ad load below does not wait for
            // initialization to finish.
            MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.ad_unit_id_interstitial), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The interstitialAds reference will be null until
                    // an ad is loaded.
                    interstitialAds = interstitialAd;
                    // The callback is attached before show() so that a click, a dismissal or a
                    // failure to show all end in finish().
                    interstitialAds.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d("TAG", "Ad was clicked.");
                            finish();
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Set the ad reference to null so you don't show the ad a second time.
                            Log.d("TAG", "Ad dismissed fullscreen content.");
                            interstitialAds = null;
                            finish();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            Log.e("TAG", "Ad failed to show fullscreen content.");
                            interstitialAds = null;
                            finish();
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d("TAG", "Ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d("TAG", "Ad showed fullscreen content.");
                        }
                    });
                    Log.i("TAG", "onAdLoaded");
                    if (interstitialAd != null) {
                        // The activity itself is passed as the host of the full-screen ad.
                        interstitialAds.show(AdActivity.this);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    Log.d("TAG", loadAdError.toString());
                    interstitialAds = null;
                    // With no ad to show, the activity closes without displaying anything.
                    finish();
                }
            });
        } catch (Exception e) {
            // Any exception is printed, and the activity closes with no ad to show. Otherwise it
            // stays until the load or the shown ad's callbacks finish it.
            e.printStackTrace();
            finish();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available. With no active network the
        // result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
