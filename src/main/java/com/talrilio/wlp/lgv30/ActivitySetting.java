/*
 * A settings screen with one switch. It starts from the stored update-notice flag and writes the
 * flag back on every toggle, and ActivityWelcome reads the same flag on its next start to decide
 * whether to run the update check.
 */
package com.talrilio.wlp.lgv30;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.talrilio.lib.utility.PreferenceUtility;

/**
 * Settings screen: one switch for the update notices that ActivityWelcome checks on start.
 */
public class ActivitySetting extends AppCompatActivity {

    // The same key that ActivityWelcome reads.
    private static final String KEY_NOTIFY_APP_UPDATE = "COM_TFD_WLP_GN8.PREF.KEY.notifyappupdate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_setting);

        SwitchCompat switchNotifyUpdate = (SwitchCompat) findViewById(R.id.switchNotifyUpdate);
        // A flag never stored reads as true, so on a fresh install the switch starts on.
        switchNotifyUpdate.setChecked(PreferenceUtility.readBooleanFromSharedPreferences(getApplicationContext(), KEY_NOTIFY_APP_UPDATE));
        switchNotifyUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at each change with no confirm step; apply writes the value
                // asynchronously.
                PreferenceUtility.saveBooleanInSharedPreferences(getApplicationContext(), KEY_NOTIFY_APP_UPDATE, isChecked);
            }
        });
    }
}
