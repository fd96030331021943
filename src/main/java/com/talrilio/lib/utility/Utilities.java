/*
 * Static helpers shared by the screens. They report the OS release, look up installed packages and
 * their version codes, check e-mail text, set bitmap decode options and run the background update
 * check. checkUpdates reuses getPackageName and isPackageExists to find the installed version code
 * it compares against the server's.
 */
package com.talrilio.lib.utility;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.lib.helper.ConnectivityHelper;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.wlp.lgv30.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Release checks, package look-ups, input checks and the app's update check.
 */
public class Utilities {

    /**
     * True on API level 19 and above.
     */
    public static boolean checkIsKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True on API level 24 and above.
     */
    public static boolean checkIsNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String getPackageName(AppCompatActivity activity) {
        return activity.getPackageName();
    }

    /**
     * Index 0 is 1 when the package is installed, else 0; index 1 is its version code when
     * withVersion is set, else 0.
     */
    public static ArrayList<Integer> isPackageExists(AppCompatActivity activity, String packageName, boolean withVersion) {
        // The result always holds exactly two entries, so get(0) and get(1) are always safe.
        ArrayList<Integer> result = new ArrayList<>(2);
        try {
            // Flags 0 asks for no extra package details; the version code is part of PackageInfo
            // anyway.
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            result.add(1);
            // A missing package and a skipped version both give 0 here, so callers need index 0 to
            // tell them apart.
            result.add(withVersion ? info.versionCode : 0);
        } catch (PackageManager.NameNotFoundException e) {
            result.add(0);
            result.add(0);
        }
        return result;
    }

    /**
     * Null or empty text is rejected before the pattern runs; otherwise the whole string must
     * match the platform's e-mail address pattern.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Decodes a wallpaper at its full size, without density scaling.
     */
    public static BitmapFactory.Options getBitmapOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, a resource would be scaled by the screen density as it is decoded.
        options.inScaled = false;
        // Four bytes per pixel, with alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * Reads the newest version code that the app's server publishes in version.txt and offers the
     * store page when it is higher than the installed one.
     */
    public static void checkUpdates(final AppCompatActivity activity, final boolean tellWhenCurrent) {
        // doInBackground runs off the main thread and onPostExecute runs back on it, so the
        // dialogs are built only there; -1 marks every kind of failure.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // As ConnectivityHelperTest shows for this pair of flags, this returns false when
                // the internet can't be reached and shows no dialog of its own.
                if (!new ConnectivityHelper(activity).isNetworkConnected(true, false)) {
                    return -1;
                }
                // The same folder on the server as the 4K wallpapers of FileHelper.downloadWallpaper
                String appName = activity.getString(R.string.app_name).replace(" ", "-").toLowerCase();
                // Kept outside the try so the finally block can close whatever connection was
                // opened, even when reading fails.
                HttpURLConnection connection = null;
                try {
                    // The URL is the host string, then the app name with spaces turned into
                    // hyphens and lower-cased, then "/version.txt". For example, "My Walls"
                    // becomes "my-walls/version.txt".
                    connection = (HttpURLConnection) new URL(activity.getString(R.string.download_wallpaper_host_url) + appName + "/version.txt").openConnection();
                    // Any reply other than 200 counts as a failed check.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return -1;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Only the first line is read. An empty body gives a null line and a
                    // NullPointerException, and text that is not a number gives a
                    // NumberFormatException; the catch below turns both into -1.
                    return Integer.parseInt(reader.readLine().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer newest) {
                // A failed check stays silent, even when tellWhenCurrent asks for a reply.
                if (newest < 0) {
                    return;
                }
                // Index 1 is the installed version code because withVersion is true. If the server
                // says 12 and 11 is installed, the store dialog opens; if 11 is installed, the
                // up-to-date message shows only when tellWhenCurrent is set.
                if (newest > isPackageExists(activity, getPackageName(activity), true).get(1)) {
                    new MaterialDialog.Builder(activity)
                            .title(R.string.update_title)
                            .content(R.string.update_available)
                            .iconRes(R.drawable.dialog_status_question)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    try {
                                        // The store address is the app_market_uri string followed
                                        // by this app's own package name.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_market_uri) + getPackageName(activity))));
                                    } catch (Exception e) {
                                        // Reached when no installed app can open the store
                                        // address, among other failures.
                                        Toast.makeText(activity, activity.getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .show();
                } else if (tellWhenCurrent) {
                    ViewHelper.displayAlertDialog(activity, R.string.update_title, R.string.update_current, R.drawable.dialog_status_success);
                }
            }
        }.execute();
    }
}
