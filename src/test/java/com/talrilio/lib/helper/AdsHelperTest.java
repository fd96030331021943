/*
 * A Robolectric test of AdsHelper. After the main looper runs the load, the helper must log a load
 * message and show the interstitial at once, which leaves the ad no longer loaded.
 */
package com.talrilio.lib.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {

    @Test
    public void interstitialShowsAsSoonAsItLoads() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdsHelper ads = new AdsHelper(activity);
        ads.loadInterstitialAd("unit");
        // Runs the load callbacks queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection because the field is private.
        InterstitialAd interstitial = ReflectionHelpers.getField(ads, "adInterstitial");
        // Index 0 expects the load message to be the first log line under this tag.
        assertTrue(ShadowLog.getLogsForTag("AdsHelper").get(0).msg.startsWith("Interstitial ad loaded"));
        // Showing the ad uses it up, so a false value means the ad was shown.
        assertFalse(interstitial.isLoaded());
    }
}
