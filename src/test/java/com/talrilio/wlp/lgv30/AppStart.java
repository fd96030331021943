package com.talrilio.wlp.lgv30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Starts the app as Android does: Robolectric creates the Application that the manifest names,
 * then this starts the activity of the manifest's launcher intent filter and prints the tiles that
 * the welcome screen shows. The stand-in server answers the app's servers meanwhile, with this
 * version and the wallpapers as the 4K pictures. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the launcher activity through its launch intent and brings it to the resumed state. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the manifest's MAIN/LAUNCHER filter; null when no activity has one, and the
        // next line then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unchecked: the caller's T must match the launcher class, or the cast fails where the
        // result is used.
        Class<T> launcher = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the welcome screen is fully shown.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** Taps the welcome screen's tile at this position. */
    static void clickTile(Activity welcome, int position) {
        GridView grid = (GridView) welcome.findViewById(R.id.gridView);
        // The view comes from the adapter, not the grid's children, so the tile need not be laid
        // out.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The titles of the welcome screen's tiles, as the grid shows them. */
    static String[] tileTitles(Activity welcome) {
        GridView grid = (GridView) welcome.findViewById(R.id.gridView);
        ListAdapter adapter = grid.getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // Each tile's layout must hold a TextView with id titleText, or this throws.
            titles[i] = ((TextView) adapter.getView(i, null, grid).findViewById(R.id.titleText)).getText().toString();
        }
        return titles;
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server serves the temp folder, so request paths start with the app name in lower
        // case.
        File appFolder = new File(Files.createTempDirectory("app-server").toFile(), context.getString(R.string.app_name).toLowerCase());
        new File(appFolder, "wallpapers").mkdirs();
        // The installed versionCode, so the server offers no newer version.
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        Files.write(new File(appFolder, "version.txt").toPath(), String.valueOf(version).getBytes(StandardCharsets.UTF_8));
        String[] wallpapers = context.getResources().getStringArray(R.array.wallpapers);
        for (int i = 0; i < wallpapers.length; i++) {
            InputStream picture = context.getResources().openRawResource(context.getResources().getIdentifier(wallpapers[i], "raw", context.getPackageName()));
            // Numbered from 01 with two digits: the third wallpaper becomes
            // wallpapers/wallpaper_03_4K.jpg.
            Files.copy(picture, new File(appFolder, String.format("wallpapers/wallpaper_%02d_4K.jpg", i + 1)).toPath());
        }
        // Started before the launch so the app's first requests find it; the finally frees ports
        // 80 and 443.
        StandInServer server = new StandInServer(appFolder.getParentFile(), context.getString(R.string.mc_api_key)).start();
        try {
            Activity welcome = AppStart.<Activity>launch().get();
            System.out.println(welcome.getApplication().getClass().getName() + " started " + welcome.getClass().getName());
            String[] titles = tileTitles(welcome);
            for (int i = 0; i < titles.length; i++) {
                System.out.println("tile " + i + ": " + titles[i]);
            }
        } finally {
            server.stop();
        }
    }
}
