/*
 * Robolectric tests of the welcome screen. They check the seven tiles and what each one opens, the
 * first-run dialog and the delayed rating notification, the settings switch that stops the update
 * check, the interstitial, double-back exit, the checks in the subscribe form, and the banner ads.
 * Most tests first mark the first run as done through laterLaunch; AppStart launches the screen
 * and clicks its tiles.
 */
package com.talrilio.wlp.lgv30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.lib.utility.PreferenceUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {

    /**
     * These keys must match the ones ActivitySetting and ActivityWallpaperTest use, or these tests
     * would read flags the app never touches.
     */
    private static final String KEY_FIRST_RUN = "COM_TFD_WLP_GN8.PREF.KEY.firsttime";
    private static final String KEY_NOTIFY_APP_UPDATE = "COM_TFD_WLP_GN8.PREF.KEY.notifyappupdate";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Undoes the executor that settingsSwitchTurnsTheUpdateCheckOff sets, so queued tasks
        // don't reach the next test.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private Activity laterLaunch() throws Exception {
        PreferenceUtility.saveBooleanInSharedPreferences(app, KEY_FIRST_RUN, false);
        return AppStart.<Activity>launch().get();
    }

    /**
     * Each call takes the next recorded start, so a second call returns the later intent, or null
     * once none is left.
     */
    private static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertViews(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    /**
     * Tile colors repeat every four positions, so position 5 uses colors[1]. Descriptions and
     * icons follow the tile position one for one.
     */
    @Test
    public void startShowsTheSevenTiles() throws Exception {
        Activity welcome = AppStart.<Activity>launch().get();
        assertArrayEquals(new String[]{"View wallpapers", "Lock screen app", "Rate this app", "Other apps",
                "Join us on Facebook", "E-mail the developer", "Exit"}, AppStart.tileTitles(welcome));
        GridView grid = (GridView) welcome.findViewById(R.id.gridView);
        String[] colors = app.getResources().getStringArray(R.array.title_background_colors);
        for (int position = 0; position < 7; position++) {
            View tile = grid.getAdapter().getView(position, null, grid);
            assertEquals(Color.parseColor(colors[position % 4]), ((ColorDrawable) tile.findViewById(R.id.titleText).getBackground()).getColor());
            assertEquals(app.getResources().getStringArray(R.array.descriptions)[position], ((TextView) tile.findViewById(R.id.descText)).getText().toString());
            assertEquals(ViewHelper.getGridIcons()[position], shadowOf(((ImageView) tile.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void firstRunShowsTheDialogThenTheRateNotificationOnce() throws Exception {
        AppStart.launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.first_run_title), dialog.getTitleView().getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // The rating notification appears only after the clock moves ahead; before that the count
        // was 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification rate = shadowOf(notifications).getAllNotifications().get(0);
        assertViews(app.getString(R.string.app_market_uri) + app.getPackageName(), shadowOf(rate.contentIntent).getSavedIntent());

        assertFalse(PreferenceUtility.readBooleanFromSharedPreferences(app, KEY_FIRST_RUN));
        AppStart.launch();
        // The second launch adds no dialog, so the first-run dialog is still the only one ever
        // shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void settingsSwitchTurnsTheUpdateCheckOff() throws Exception {
        // Collects the update-check tasks without running them, so the count tells how many times
        // a check was started.
        final List<Runnable> checks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        Activity welcome = laterLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A normal launch queues one update check within two seconds.
        assertEquals(1, checks.size());

        welcome.findViewById(R.id.fabSettings).performClick();
        Intent settings = startedBy(welcome);
        assertEquals(ActivitySetting.class.getName(), settings.getComponent().getClassName());
        Activity setting = Robolectric.buildActivity(ActivitySetting.class, settings).setup().get();
        SwitchCompat notify = (SwitchCompat) setting.findViewById(R.id.switchNotifyUpdate);
        assertTrue(notify.isChecked());
        // The switch starts on, so one click turns it off, and its listener saves false at once.
        notify.performClick();
        assertFalse(PreferenceUtility.readBooleanFromSharedPreferences(app, KEY_NOTIFY_APP_UPDATE));

        laterLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the flag off, the second launch adds no task, so the count stays at 1.
        assertEquals(1, checks.size());
        assertFalse(((SwitchCompat) Robolectric.buildActivity(ActivitySetting.class).setup().get()
                .findViewById(R.id.switchNotifyUpdate)).isChecked());
    }

    @Test
    public void tileZeroShowsTheInterstitialOnceAndOpensTheWallpapers() throws Exception {
        Activity welcome = laterLaunch();
        InterstitialAd interstitial = ReflectionHelpers.getField(welcome, "adInterstitial");
        // A normal launch must leave the interstitial loaded and ready.
        assertTrue(interstitial.isLoaded());
        AppStart.clickTile(welcome, 0);
        // The first click on tile 0 shows the ad and so uses it up, while still opening the
        // wallpapers.
        assertFalse(interstitial.isLoaded());
        assertEquals(ActivityWallpaper.class.getName(), startedBy(welcome).getComponent().getClassName());
        // With the ad used up, a second click must still open the wallpapers.
        AppStart.clickTile(welcome, 0);
        assertEquals(ActivityWallpaper.class.getName(), startedBy(welcome).getComponent().getClassName());
    }

    @Test
    public void tilesOneToThreeViewTheirPages() throws Exception {
        Activity welcome = laterLaunch();
        AppStart.clickTile(welcome, 1);
        assertViews(app.getString(R.string.download_lock_screen_uri), startedBy(welcome));
        AppStart.clickTile(welcome, 2);
        assertViews(app.getString(R.string.app_market_uri) + app.getPackageName(), startedBy(welcome));
        AppStart.clickTile(welcome, 3);
        assertViews(app.getString(R.string.view_other_apps_uri), startedBy(welcome));
    }

    /**
     * Without the Facebook app the tile opens the web page. Version code 3002849 gives the plain
     * app URI, and 3002850 gives the newer prefix followed by the page URL, so 3002850 is the
     * first version to use the newer form.
     */
    @Test
    public void tileFourPicksTheFacebookUriByTheInstalledApp() throws Exception {
        Activity welcome = laterLaunch();
        String page = app.getString(R.string.join_facebook_url);
        AppStart.clickTile(welcome, 4);
        assertViews(page, startedBy(welcome));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002849;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        AppStart.clickTile(welcome, 4);
        assertViews(app.getString(R.string.join_facebook_uri), startedBy(welcome));

        facebook.versionCode = 3002850;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        AppStart.clickTile(welcome, 4);
        assertViews(app.getString(R.string.join_facebook_uri_new) + page, startedBy(welcome));
    }

    @Test
    public void tileFiveOffersToEmailTheDeveloper() throws Exception {
        Activity welcome = laterLaunch();
        AppStart.clickTile(welcome, 5);
        Intent chooser = startedBy(welcome);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose recipient and subject are checked.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.dev_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tileSixExits() throws Exception {
        PreferenceUtility.saveBooleanInSharedPreferences(app, KEY_FIRST_RUN, false);
        // A rotation recreates the screen and keeps the process; only the exit ends it.
        ActivityController<Activity> controller = AppStart.<Activity>launch().recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Activity welcome = controller.get();
        // Tile 6 finishes the screen and starts no other one; the process is ended only once the
        // screen is destroyed.
        AppStart.clickTile(welcome, 6);
        assertTrue(welcome.isFinishing());
        assertNull(startedBy(welcome));
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tileWithoutItsAppShowsTheErrorToast() throws Exception {
        Activity welcome = laterLaunch();
        // Makes startActivity throw when no app can handle the intent, the case that leads to the
        // error toast.
        shadowOf(app).checkActivities(true);
        AppStart.clickTile(welcome, 1);
        assertEquals(app.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnceToastsAndTwiceWithinTwoSecondsExits() throws Exception {
        Activity welcome = laterLaunch();
        // The first back press only shows a toast; a second press within two seconds finishes the
        // screen.
        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());
        assertEquals(app.getString(R.string.app_exit_click), ShadowToast.getTextOfLatestToast());
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    /**
     * Each press of Subscribe checks the first empty or bad field in order: first name, then last
     * name, then e-mail. "ada@" fails the e-mail check, and the dialog must stay open after each
     * failed press.
     */
    @Test
    public void subscribeDialogChecksEachFieldInOrderAndStaysOpen() throws Exception {
        Activity welcome = laterLaunch();
        welcome.findViewById(R.id.fabSubscribe).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View subscribe = dialog.getActionButton(DialogAction.POSITIVE);

        subscribe.performClick();
        assertEquals(app.getString(R.string.sub_toast_first_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.subFirstName)).setText("Ada");
        subscribe.performClick();
        assertEquals(app.getString(R.string.sub_toast_last_name), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.subLastName)).setText("Lovelace");
        ((EditText) dialog.findViewById(R.id.subEmail)).setText("ada@");
        subscribe.performClick();
        assertEquals(app.getString(R.string.sub_toast_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void bannerAdsShowOnBothScreens() throws Exception {
        Activity welcome = laterLaunch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.adViewHome).getVisibility());
        // Built without an intent; its banner must show even so.
        Activity wallpapers = Robolectric.buildActivity(ActivityWallpaper.class).setup().get();
        assertEquals(View.VISIBLE, wallpapers.findViewById(R.id.adViewWallpapers).getVisibility());
    }
}
