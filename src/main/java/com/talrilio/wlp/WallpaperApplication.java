package com.talrilio.wlp;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Records the screen size in pixels when the app starts; wallpapers are scaled to it.
 */
public class WallpaperApplication extends Application {

    private static int screenWidth;
    private static int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Both stay 0 until onCreate runs. They are read once, so after a rotation they still hold
        // the size from the orientation at start.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }
}
