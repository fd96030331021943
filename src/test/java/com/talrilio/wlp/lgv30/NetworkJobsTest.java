/*
 * Runs the app's network jobs end to end under Robolectric against a StandInServer on the loopback
 * address, which serves each test's temporary folder and takes the Mailchimp calls. Each test
 * launches the welcome screen through AppStart.launch, acts on it, and checks the MaterialDialog
 * that the job shows. setUp must run before any launch: it makes AsyncTask work run inline, starts
 * the server and stores the first-time preference. tearDown stops the server and restores the
 * executor. publish places files for the download server, subscribe fills and submits the
 * subscription dialog, and waitForDialog polls until the expected dialog appears.
 */
package com.talrilio.wlp.lgv30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.lib.utility.PreferenceUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The jobs that reach the app's servers, answered by the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    @Rule
    public TemporaryFolder serverFiles = new TemporaryFolder();

    /**
     * The Application that Robolectric builds from the manifest for each test; every resource
     * string is read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work at once on the thread that calls execute, so a
        // job's work is done before the test goes on; tearDown passes null to undo this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new StandInServer(serverFiles.getRoot(), app.getString(R.string.mc_api_key)).start();
        // Stored before any test launches the app, so the app reads false for this key when it
        // starts.
        PreferenceUtility.saveBooleanInSharedPreferences(app, "COM_TFD_WLP_GN8.PREF.KEY.firsttime", false);
    }

    @After
    public void tearDown() {
        // Frees ports 80 and 443, which the next test's server must bind again.
        server.stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** A file that the app's server publishes in the app's folder. */
    private byte[] publish(String path, byte[] content) throws Exception {
        // For example, "version.txt" lands at <root>/<lower-cased app name>/version.txt, which the
        // download server serves under the path /<lower-cased app name>/version.txt.
        File file = new File(serverFiles.getRoot(), app.getString(R.string.app_name).toLowerCase() + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    private static MaterialDialog latestDialog() {
        // Null when no dialog has been shown; the cast requires the latest dialog to be a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the worker threads until a dialog with this title shows. */
    private MaterialDialog waitForDialog(int title) throws InterruptedException {
        // 200 tries of 50 ms each allow about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // Runs what is posted to the main looper, such as a job's result handler, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            MaterialDialog dialog = latestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getTitleView().getText().toString().equals(app.getString(title))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        // fail throws, so the null below is never returned.
        fail("no dialog " + app.getString(title));
        return null;
    }

    private void assertContent(int content, MaterialDialog dialog) {
        assertEquals(app.getString(content), dialog.getContentView().getText().toString());
    }

    private MaterialDialog subscribe(Activity welcome, String email) {
        // The tap shows the subscription dialog, which latestDialog picks up right after.
        welcome.findViewById(R.id.fabSubscribe).performClick();
        MaterialDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.subFirstName)).setText("Ada");
        ((EditText) dialog.findViewById(R.id.subLastName)).setText("Lovelace");
        ((EditText) dialog.findViewById(R.id.subEmail)).setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void subscribeAddsTheMemberOnce() throws Exception {
        Activity welcome = AppStart.<Activity>launch().get();
        MaterialDialog first = subscribe(welcome, "ada@example.org");
        assertContent(R.string.mc_dialog_subscribed, waitForDialog(R.string.mc_dialog_title));
        assertFalse(first.isShowing());

        // The same address a second time makes the server answer Member Exists, which the app
        // shows as the already-subscribed message.
        MaterialDialog again = subscribe(welcome, "ada@example.org");
        assertContent(R.string.mc_dialog_subscribe_exist, waitForDialog(R.string.mc_dialog_title));
        assertFalse(again.isShowing());
    }

    @Test
    public void subscribeWithAWrongKeyFailsAndKeepsTheDialog() throws Exception {
        // Stopped first because the new server binds the same ports; its other key makes the
        // server answer 401 to the app's key.
        server.stop();
        server = new StandInServer(serverFiles.getRoot(), "another-us1").start();
        MaterialDialog dialog = subscribe(AppStart.<Activity>launch().get(), "ada@example.org");
        assertContent(R.string.mc_dialog_subscribe_fail, waitForDialog(R.string.mc_dialog_title));
        // Unlike after a success, the subscription dialog stays open after a failure.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void subscribeOfflineShowsTheNotConnectedAlert() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app reports offline, and no request reaches the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        subscribe(AppStart.<Activity>launch().get(), "ada@example.org");
        assertContent(R.string.online_status_not_connected, waitForDialog(R.string.online_status_title));
    }

    @Test
    public void download4KSavesTheServersPictureOrReportsAMissingOne() throws Exception {
        byte[] picture = publish("wallpapers/wallpaper_01_4K.jpg", "the 4K picture".getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity welcome = AppStart.<Activity>launch().get();
        AppStart.clickTile(welcome, 0);
        // Robolectric only records the started intent, so the test builds ActivityWallpaper from
        // it.
        Activity wallpapers = Robolectric.buildActivity(ActivityWallpaper.class, shadowOf(welcome).getNextStartedActivity()).setup().get();

        wallpapers.findViewById(R.id.downloadWallpaper).performClick();
        assertContent(R.string.download_wallpaper_message, latestDialog());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog done = waitForDialog(R.string.download_wallpaper_title);
        // The saved file is expected under Pictures/<app name>/4K on external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + app.getString(R.string.app_name) + "/4K").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        assertEquals(app.getString(R.string.download_wallpaper_success) + " to file " + saved[0].getPath(), done.getContentView().getText().toString());

        ((ViewPager) wallpapers.findViewById(R.id.pagerThumb)).setCurrentItem(1);
        // Lets the pager's move to the second wallpaper take effect before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        wallpapers.findViewById(R.id.downloadWallpaper).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Only wallpaper_01_4K.jpg is published, so the second wallpaper gets a 404 and the app
        // shows its error.
        assertContent(R.string.download_wallpaper_error, waitForDialog(R.string.download_wallpaper_title));
    }

    @Test
    public void updateCheckOffersTheStorePageOnlyForANewerVersion() throws Exception {
        // The check is expected to stay silent when version 1 is published and to offer the update
        // when version 2 is published.
        publish("version.txt", "1\n".getBytes(StandardCharsets.UTF_8));
        AppStart.launch();
        // Moves the main looper's clock two seconds ahead so that delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(latestDialog());

        publish("version.txt", "2\n".getBytes(StandardCharsets.UTF_8));
        Activity welcome = AppStart.<Activity>launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MaterialDialog update = waitForDialog(R.string.update_title);
        assertContent(R.string.update_available, update);
        update.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(welcome).getNextStartedActivity();
        // The store address is the market uri resource with the package name appended.
        assertEquals(Uri.parse(app.getString(R.string.app_market_uri) + app.getPackageName()), store.getData());
    }
}
