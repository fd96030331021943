/*
 * Robolectric tests of the wallpaper screen, opened as a user would from the welcome screen's
 * first tile. Helpers click views, idle the main looper, and read the latest dialog, the snackbar
 * and the stored wallpapers. Background tasks run at once on the calling thread, and the snackbar
 * queue is cleared, so each step can be checked in order. The tests cover the pager, setting the
 * home and lock screen wallpapers, cropping, saving, the permission answers and the back button.
 */
package com.talrilio.wlp.lgv30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.clans.fab.FloatingActionMenu;
import com.talrilio.lib.utility.PreferenceUtility;
import com.talrilio.wlp.WallpaperApplication;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityWallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openWallpapers; click and assertSnack read it, so each test must call openWallpapers
     * first.
     */
    private Activity wallpapers;

    @Before
    public void setUp() throws Exception {
        // Background work runs as soon as it is started, so each step can be checked in turn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library's snackbar queue is static and outlives the previous test's screen.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    /**
     * Puts back the normal executor so the one set in setUp, or by a single test, doesn't leak
     * into other test classes.
     */
    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Opens the wallpaper screen as the user does: welcome screen, then tile 0. */
    private Activity openWallpapers() throws Exception {
        // Marks the first run as done, so the welcome screen shows no first-run dialog over the
        // tiles.
        PreferenceUtility.saveBooleanInSharedPreferences(app, "COM_TFD_WLP_GN8.PREF.KEY.firsttime", false);
        Activity welcome = AppStart.<Activity>launch().get();
        AppStart.clickTile(welcome, 0);
        // Robolectric records the start request without opening the screen, so the started intent
        // is fed to a new ActivityWallpaper by hand.
        wallpapers = Robolectric.buildActivity(ActivityWallpaper.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Lets the picture load and anything posted during setup finish before the test looks.
        idle();
        return wallpapers;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        wallpapers.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns null before any dialog has been shown, and any helper that reads it then throws a
     * NullPointerException.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void assertDialog(int title, int content) {
        assertEquals(app.getString(title), latestDialog().getTitleView().getText().toString());
        assertEquals(app.getString(content), latestDialog().getContentView().getText().toString());
    }

    /**
     * Idles afterwards so the work triggered by the answer, and any dialog it opens, takes place
     * before the next check.
     */
    private void answer(DialogAction action) {
        latestDialog().getActionButton(action).performClick();
        idle();
    }

    private void assertSnack(int message) {
        // The snackbar's text view is found through the support design library's id in the
        // window's decor view, not in the layout.
        TextView snack = (TextView) wallpapers.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(message), snack.getText().toString());
    }

    private Bitmap wallpaper(int which) {
        // The shadow keeps the last bitmap set for each target; which is FLAG_SYSTEM or FLAG_LOCK.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(which);
    }

    private byte[] raw(String name) throws Exception {
        return app.getResources().openRawResource(app.getResources().getIdentifier(name, "raw", app.getPackageName())).readAllBytes();
    }

    /**
     * The adapter holds two wallpapers. The first decodes 1080 pixels wide and the second 1440 by
     * 2560. After each load a dialog must exist and be closed, or latestDialog() would throw.
     */
    @Test
    public void pagerShowsEachWallpaperAndSelectingOneLoadsIt() throws Exception {
        openWallpapers();
        ViewPager pager = (ViewPager) wallpapers.findViewById(R.id.pagerThumb);
        SubsamplingScaleImageView picture = (SubsamplingScaleImageView) wallpapers.findViewById(R.id.wallpaper);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1080, picture.getSWidth());
        assertFalse(latestDialog().isShowing());

        // Turning the page alone must load the matching picture into the large view.
        pager.setCurrentItem(1);
        idle();
        assertEquals(1440, picture.getSWidth());
        assertEquals(2560, picture.getSHeight());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void setScalesThePictureToTheScreenForTheHomeScreen() throws Exception {
        openWallpapers();
        // The home-screen wallpaper is scaled to the size WallpaperApplication recorded, not kept
        // at the picture's 1080 pixels.
        click(R.id.setWallpaper);
        Bitmap home = wallpaper(WallpaperManager.FLAG_SYSTEM);
        assertEquals(WallpaperApplication.getScreenWidth(), home.getWidth());
        assertEquals(WallpaperApplication.getScreenHeight(), home.getHeight());
        assertSnack(R.string.set_wallpaper_message_success);
    }

    @Test
    public void lockScreenButtonAsksThenSetsTheLockScreenWallpaper() throws Exception {
        openWallpapers();
        ((FloatingActionMenu) wallpapers.findViewById(R.id.fabWallpaperMenu)).open(false);
        idle();
        assertEquals(View.VISIBLE, wallpapers.findViewById(R.id.setLockScreenWallpaper).getVisibility());
        click(R.id.setLockScreenWallpaper);
        assertDialog(R.string.set_lock_screen_wallpaper_title, R.string.set_lock_screen_wallpaper_message);
        answer(DialogAction.POSITIVE);
        // The lock-screen wallpaper keeps the picture's own width of 1080, unlike the home-screen
        // one.
        assertEquals(1080, wallpaper(WallpaperManager.FLAG_LOCK).getWidth());
        assertSnack(R.string.set_wallpaper_message_success);
    }

    @Test
    public void cropAsksForReadPermissionFirst() throws Exception {
        openWallpapers();
        click(R.id.setCropWallpaper);
        assertDialog(R.string.grant_crop_title, R.string.grant_crop_message);
        answer(DialogAction.POSITIVE);
        // 101 is the request code the screen uses for read access.
        assertEquals(101, shadowOf(wallpapers).getLastRequestedPermission().requestCode);

        click(R.id.setCropWallpaper);
        // Refusing the explanation dialog leads to the "no" dialog for cropping, not to a
        // permission request.
        answer(DialogAction.NEGATIVE);
        assertDialog(R.string.grant_crop_title, R.string.grant_crop_no);
    }

    /**
     * With read access already granted, cropping starts the cropper with request code 203. Its
     * result sets a screen-sized home wallpaper, and a cancelled result leads to the failure
     * snackbar.
     */
    @Test
    public void cropSetsTheCroppedPictureAndACancelledCropFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openWallpapers();
        click(R.id.setCropWallpaper);
        ShadowActivity.IntentForResult crop = shadowOf(wallpapers).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        // Built from the exact intent the screen sent, so the cropper works on the picture that
        // screen passed it.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        // Delivered by hand, since the two screens are not linked in the test.
        shadowOf(wallpapers).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        idle();
        assertEquals(WallpaperApplication.getScreenWidth(), wallpaper(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertSnack(R.string.set_wallpaper_message_success);

        // A cancelled crop carries no data.
        shadowOf(wallpapers).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertSnack(R.string.set_wallpaper_message_fail);
    }

    @Test
    public void saveAsksForWritePermissionFirst() throws Exception {
        openWallpapers();
        click(R.id.saveWallpaper);
        assertDialog(R.string.grant_save_title, R.string.grant_save_message);
        answer(DialogAction.POSITIVE);
        // 100 is the request code the screen uses for write access.
        assertEquals(100, shadowOf(wallpapers).getLastRequestedPermission().requestCode);
    }

    /**
     * With write access granted, saving copies the current raw picture unchanged into
     * Pictures/<app name>. The file is named wallpaper_, eight digits, an underscore, six digits
     * and .jpg, and the dialog reports the relative path and the byte count. The saved file is
     * then sent to the media scanner.
     */
    @Test
    public void saveCopiesTheCurrentPictureToPictures() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWallpapers();
        click(R.id.saveWallpaper);
        // Moves the clock ahead one second so that delayed work during saving also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Only regular files are listed, so the check of a single file ignores any folders.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.app_name)).listFiles(File::isFile);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("wallpaper_\\d{8}_\\d{6}\\.jpg"));
        byte[] bytes = raw("wallpaper_01");
        assertArrayEquals(bytes, Files.readAllBytes(saved[0].toPath()));
        assertEquals(String.format(app.getString(R.string.save_wallpaper_message_saved),
                "Pictures/" + app.getString(R.string.app_name) + "/" + saved[0].getName(), bytes.length),
                latestDialog().getContentView().getText().toString());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    /**
     * With an executor that drops every task, no picture ever loads, so saving has nothing to
     * write and the save-failed dialog must show.
     */
    @Test
    public void saveBeforeAnyPictureHasLoadedFails() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWallpapers();
        click(R.id.saveWallpaper);
        assertDialog(R.string.save_wallpaper_title, R.string.save_wallpaper_message_fail);
    }

    /**
     * Calls the permission callback directly with each answer. An empty result array counts as a
     * refusal, just as an explicit denial does.
     */
    @Test
    public void permissionAnswersShowTheirDialogs() throws Exception {
        openWallpapers();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        wallpapers.onRequestPermissionsResult(100, write, granted);
        assertDialog(R.string.grant_save_title, R.string.grant_save_yes);
        wallpapers.onRequestPermissionsResult(100, write, denied);
        assertDialog(R.string.grant_save_title, R.string.grant_save_no);
        wallpapers.onRequestPermissionsResult(101, read, granted);
        assertDialog(R.string.grant_crop_title, R.string.grant_crop_yes);
        wallpapers.onRequestPermissionsResult(101, read, new int[0]);
        assertDialog(R.string.grant_crop_title, R.string.grant_crop_no);
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        openWallpapers();
        click(R.id.back);
        assertTrue(wallpapers.isFinishing());
    }
}
