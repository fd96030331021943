/*
 * Loads AdMob banner and interstitial ads for one activity, reusing a single ad request built in
 * the constructor. The banner view stays hidden until an ad arrives. The first interstitial
 * overload shows its ad as soon as it loads. The second returns the ad for the caller to show
 * later and can finish the activity when the ad closes. Both overloads replace the same
 * adInterstitial field.
 */
package com.talrilio.lib.helper;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdsHelper {

    private AppCompatActivity mActivity;
    /**
     * Built once and passed to every loadAd call made through this helper.
     */
    private AdRequest adRequest;
    private AdView adView;
    private InterstitialAd adInterstitial;
    private final String TAG = "AdsHelper";

    public AdsHelper(AppCompatActivity activity) {
        mActivity = activity;

        adRequest = new AdRequest.Builder()
                .build();
    }

    public void loadBannerAd(int viewResId) {
        adView = (AdView) mActivity.findViewById(viewResId);

        // The banner is hidden until onAdLoaded makes it visible, and it is hidden again on
        // failure, so no empty ad area is left in the layout.
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                Log.i(TAG, "Banner ad loaded successfully for " + mActivity.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                Log.e(TAG, "Error loading banner ad for " + mActivity.getClass().getSimpleName());
            }
        });
    }

    /**
     * Shows itself from onAdLoaded with no caller involvement; the isLoaded check guards against
     * the field having been replaced meanwhile.
     */
    public void loadInterstitialAd(String interstitialId) {
        adInterstitial = new InterstitialAd(mActivity);
        adInterstitial.setAdUnitId(interstitialId);

        adInterstitial.loadAd(adRequest);

        adInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Interstitial ad loaded successfully for " + mActivity.getClass().getSimpleName());

                // Display interstitial after the request has been loaded
                if (adInterstitial != null && adInterstitial.isLoaded()) {
                    adInterstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "Error loading interstitial ad for " + mActivity.getClass().getSimpleName());
            }
        });
    }

    /**
     * The caller keeps the returned ad and shows it when it chooses. With doExit true, closing the
     * ad finishes the activity, which suits an ad shown on leaving.
     */
    public InterstitialAd loadInterstitialAd(String interstitialId, final boolean doExit) {
        adInterstitial = new InterstitialAd(mActivity);
        adInterstitial.setAdUnitId(interstitialId);

        adInterstitial.loadAd(adRequest);

        adInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (doExit) {
                    mActivity.finish();
                }
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, "Interstitial ad loaded successfully for " + mActivity.getClass().getSimpleName());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "Error loading interstitial ad for " + mActivity.getClass().getSimpleName());
            }
        });

        return adInterstitial;
    }

}
