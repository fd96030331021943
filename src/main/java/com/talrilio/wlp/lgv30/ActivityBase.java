package com.talrilio.wlp.lgv30;

import android.support.v7.app.AppCompatActivity;

import com.talrilio.lib.helper.AdsHelper;

/**
 * Base of the app's screens: holds the ads helper that each screen creates for itself.
 */
public class ActivityBase extends AppCompatActivity {

    protected AdsHelper adsHelper;

    protected void setAdsHelper() {
        // adsHelper is null until a screen calls this, and each call replaces the previous helper.
        adsHelper = new AdsHelper(this);
    }
}
