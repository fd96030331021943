package com.talrilio.wlp.lgv30;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {

    @Test
    public void startShowsTheSevenTiles() throws Exception {
        Activity welcome = AppStart.<Activity>launch().get();
        assertArrayEquals(welcome.getResources().getStringArray(R.array.titles), AppStart.tileTitles(welcome));
        assertArrayEquals(new String[]{"View wallpapers", "Lock screen app", "Rate this app", "Other apps",
                "Join us on Facebook", "E-mail the developer", "Exit"}, AppStart.tileTitles(welcome));
    }
}
