/*
 * Robolectric tests of FileHelper. One checks that caching a raw picture writes a byte-for-byte
 * copy and returns its URI. The other checks that asking to download a picture that can't be found
 * returns false and shows the error dialog.
 */
package com.talrilio.lib.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.talrilio.wlp.lgv30.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Test
    public void saveImageToCacheCopiesTheRawPictureAndReturnsItsUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The raw resource is looked up by name, so the test needs a resource named wallpaper_02
        // to exist.
        int wallpaper = app.getResources().getIdentifier("wallpaper_02", "raw", app.getPackageName());
        // The returned string is parsed as a URI whose path is the cached file.
        Uri saved = Uri.parse(FileHelper.saveImageToCache(app, wallpaper));

        // The copy must match the raw bytes exactly, so the picture is copied as it is and not
        // decoded and encoded again.
        assertArrayEquals(app.getResources().openRawResource(wallpaper).readAllBytes(), Files.readAllBytes(Paths.get(saved.getPath())));
    }

    @Test
    public void downloadWallpaperRefusesAPictureNotFound() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // -1 is used as a picture index that is never found.
        assertFalse(FileHelper.downloadWallpaper(activity, -1));
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_error), error.getContentView().getText().toString());
    }
}
