/*
 * A Robolectric test of ConnectivityHelper's two flags. With the probe refused, a plain check
 * still reports a network, the probe reports offline, and only the second flag makes the probe
 * show the "not connected" dialog.
 */
package com.talrilio.lib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.wlp.lgv30.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityHelperTest {

    @Test
    public void aNetworkWithoutReachableInternetCountsAsOffline() {
        // No stand-in server runs here, so the probe's connection is refused.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConnectivityHelper connectivity = new ConnectivityHelper(activity);
        // Without the first flag only the network itself is checked, and the test device has one.
        assertTrue(connectivity.isNetworkConnected(false, true));

        // Reachability is probed, but no dialog is asked for.
        assertFalse(connectivity.isNetworkConnected(true, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets any dialog posted to the main thread appear before the check.
        assertNull(ShadowDialog.getLatestDialog());

        // Same probe, but now the second flag requests the offline dialog.
        assertFalse(connectivity.isNetworkConnected(true, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.online_status_not_connected),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
