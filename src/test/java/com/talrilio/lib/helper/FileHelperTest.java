package com.talrilio.lib.helper;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.net.Uri;

import com.talrilio.wlp.lgv30.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Test
    public void saveImageToCacheCopiesTheRawPictureAndReturnsItsUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int wallpaper = app.getResources().getIdentifier("wallpaper_02", "raw", app.getPackageName());
        Uri saved = Uri.parse(FileHelper.saveImageToCache(app, wallpaper));

        InputStream in = app.getResources().openRawResource(wallpaper);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            expected.write(buffer, 0, count);
        }
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(Paths.get(saved.getPath())));
    }
}
