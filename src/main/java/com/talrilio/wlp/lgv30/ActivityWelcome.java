/*
 * Runs the app's home screen: a grid of menu cards built from resource arrays, where each tapped
 * position leads to its own destination. Position 0 opens the wallpaper screen (showing an
 * interstitial ad once first), 1–4 open view links, 5 opens an email chooser and 6 closes the app.
 * onCreate prepares analytics, the ads helper, a first-run or update check and ad loading before
 * wiring the grid and two floating buttons for settings and subscription. The subscribe dialog's
 * fields are stored in instance fields that its positive callback later reads and validates.
 * Leaving with back takes two presses within two seconds.
 */
package com.talrilio.wlp.lgv30;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrilio.lib.helper.NotificationHelper;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.lib.model.SubscribeModel;
import com.talrilio.lib.runnable.SubscribeRunnable;
import com.talrilio.lib.utility.PreferenceUtility;
import com.talrilio.lib.utility.Utilities;

import java.util.ArrayList;

public class ActivityWelcome extends ActivityBase {

    /**
     * Time in ms of the last back press that only showed the exit toast; it starts at 0, so the
     * first press never exits.
     */
    private long appExit;
    /**
     * Filled by the grid click handler for positions 0–4 and started right after; each click
     * overwrites it.
     */
    private Intent gridOnClickIntent;
    private InterstitialAd adInterstitial;
    private Context mContext;
    private String[] devEmail;
    private AppCompatActivity mThis;
    /**
     * Reset in onCreate and set once the interstitial shows, so the ad appears at most once per
     * activity instance.
     */
    private boolean adDisplayed;
    private FirebaseAnalytics mFirebaseAnalytics;
    private EditText subEmail;
    private EditText subFirstName;
    private EditText subLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Utilities.checkIsKitkat()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.layout_activity_welcome);

        // The application context serves preferences and notifications, while mThis is used where
        // an activity is passed.
        mContext = getApplicationContext();
        mThis = this;
        // Wrapped in an array because Intent.EXTRA_EMAIL takes a String array.
        devEmail = new String[]{getString(R.string.dev_email)};

        setFbAnalytics();
        // setAdsHelper() runs before loadAds(), which reads adsHelper and skips all ad loading
        // when it is null.
        setAdsHelper();
        isFirstRun();

        adDisplayed = false;
        loadAds();

        // The adapter counts items from titles, so descriptions and icons need at least as many
        // entries; colors are reused every four positions.
        GridAdapter gridAdapter = new GridAdapter(this, getResources().getStringArray(R.array.titles), getResources().getStringArray(R.array.descriptions), getResources().getStringArray(R.array.title_background_colors), ViewHelper.getGridIcons());

        GridView gridView;
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Built on every click but only filled and used for position 5.
                Intent emailActivity = new Intent(Intent.ACTION_SEND);

                if (position == 0) {

                    gridOnClickIntent = new Intent(ActivityWelcome.this, ActivityWallpaper.class);

                    // The ad shows only if it has finished loading; the wallpaper activity is
                    // still started just below, right after show().
                    if ((!adDisplayed) && (adInterstitial != null) && (adInterstitial.isLoaded())) {
                        adInterstitial.show();
                        adDisplayed = true;
                    }

                } else if (position == 1) {

                    gridOnClickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.download_lock_screen_uri)));

                } else if (position == 2) {

                    gridOnClickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_uri) + Utilities.getPackageName(mThis)));

                } else if (position == 3) {

                    gridOnClickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.view_other_apps_uri)));

                } else if (position == 4) {

                    final String fbUrl = getResources().getString(R.string.join_facebook_url);
                    final String fbUri = getResources().getString(R.string.join_facebook_uri);
                    Uri uri;
                    // Entry 0 of the returned list selects the installed branch when it equals 1,
                    // and entry 1 is compared against 3002850 to choose which URI form to use.
                    ArrayList<Integer> fb = Utilities.isPackageExists(mThis, "com.facebook.katana", true);

                    if (fb.get(0) == 1) {

                        if (fb.get(1) >= 3002850) {

                            // Above the threshold the web URL is appended to the newer URI prefix;
                            // below it a fixed URI is used and the page URL is not passed.
                            uri = Uri.parse(getString(R.string.join_facebook_uri_new) + fbUrl);
                            gridOnClickIntent = new Intent(Intent.ACTION_VIEW).setData(uri);

                        } else {

                            uri = Uri.parse(fbUri);
                            gridOnClickIntent = new Intent(Intent.ACTION_VIEW).setData(uri);

                        }
                    } else {

                        uri = Uri.parse(fbUrl);
                        gridOnClickIntent = new Intent(Intent.ACTION_VIEW).setData(uri);

                    }

                } else if (position == 5) {

                    emailActivity.putExtra(Intent.EXTRA_EMAIL, devEmail);
                    emailActivity.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

                    emailActivity.setType("message/rfc822");


                } else if (position == 6) {

                    // Returns at once so no intent is launched; finishing makes onDestroy end the
                    // process.
                    finish();
                    return;

                }

                // Positions 0–4 share one launch path, and any failure, such as
                // ActivityNotFoundException when nothing handles the link, becomes a toast. A
                // position above 6 matches no branch and does nothing.
                if (position >= 0 && position < 5) {

                    try {

                        startActivity(gridOnClickIntent);

                    } catch (Exception e) {

                        Toast.makeText(mThis, getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();

                    }
                } else if (position == 5) {

                    try {

                        // The chooser lets the user pick a mail app for the message/rfc822 intent.
                        startActivity(Intent.createChooser(emailActivity, getString(R.string.app_complete_action)));

                    } catch (Exception e) {

                        Toast.makeText(mThis, getString(R.string.app_error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();

                    }
                }
            }
        });

        FloatingActionMenu fabSettingsMenu = (FloatingActionMenu) findViewById(R.id.fabSettingsMenu);
        // VectorDrawableCompat loads the vector icons through the support library.
        fabSettingsMenu.getMenuIconView().setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_menu, null));

        FloatingActionButton fabSettings = (FloatingActionButton) findViewById(R.id.fabSettings);
        fabSettings.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_settings, null));
        fabSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(ActivityWelcome.this, ActivitySetting.class);
                startActivity(intent);

            }
        });

        FloatingActionButton fabSubscribe = (FloatingActionButton) findViewById(R.id.fabSubscribe);
        fabSubscribe.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_subscribe, null));
        fabSubscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                subscribeUser();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the activity kills the whole process, so any other activity, service or pending
        // handler callback in it dies too. A configuration change recreates it and keeps the
        // process.
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {

        // Example: a press at t=10000 stores 10000; another at 11500 exits because 12000 > 11500,
        // but one at 12500 shows the toast again and resets the time.
        if (appExit + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.app_exit_click), Toast.LENGTH_SHORT).show();
            appExit = System.currentTimeMillis();
        }
    }

    private void isFirstRun() {

        // The flag is cleared just below, so only the first launch that reads it as true shows the
        // intro.
        boolean firstRun = PreferenceUtility.readBooleanFromSharedPreferences(mContext, "COM_TFD_WLP_GN8.PREF.KEY.firsttime");

        // Created in onCreate, so both delayed tasks run on the main thread.
        final Handler handler = new Handler();

        if (firstRun) {

            ViewHelper.displayAlertDialog(mThis, R.string.first_run_title, R.string.first_run_desc, R.drawable.dialog_status_question, R.string.dialog_button_got_it);
            PreferenceUtility.saveBooleanInSharedPreferences(mContext, "COM_TFD_WLP_GN8.PREF.KEY.firsttime", false);

            // The notification is posted 5 seconds after the intro dialog appears.
            handler.postDelayed(new Runnable() {
                public void run() {
                    new NotificationHelper(mContext).createNotification(Utilities.getPackageName(mThis));
                }
            }, 5000);

        } else {

            // Later launches check for updates 2 seconds after start, but only while this
            // preference reads true.
            boolean checkUpdate = PreferenceUtility.readBooleanFromSharedPreferences(mContext, "COM_TFD_WLP_GN8.PREF.KEY.notifyappupdate");

            if (checkUpdate) {

                handler.postDelayed(new Runnable() {
                    public void run() {
                        Utilities.checkUpdates(mThis, false);
                    }
                }, 2000);
            }
        }
    }

    private void loadAds() {

        if (adsHelper != null) {

            // The banner goes into adViewHome; the interstitial is kept for the grid, and it stays
            // null when there is no helper, which the click handler checks.
            adsHelper.loadBannerAd(R.id.adViewHome);
            adInterstitial = adsHelper.loadInterstitialAd(getString(R.string.ad_unit_id_interstitial), false);

        }
    }

    private void setFbAnalytics() {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mThis);
        // Sessions count after 5000 ms of activity and time out after 1,000,000 ms of inactivity.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        mFirebaseAnalytics.setMinimumSessionDuration(5000);
        mFirebaseAnalytics.setSessionTimeoutDuration(1000000);

    }

    public void subscribeUser() {

        // autoDismiss(false) keeps the dialog open after a failed check, which is why the negative
        // button dismisses it itself.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.sub_dialog_title))
                .customView(R.layout.layout_dialog_subscribe, true)
                .autoDismiss(false)
                .positiveText(getString(R.string.sub_dialog_subscribe))
                .negativeText(getString(R.string.sub_dialog_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // Checks run in order first name, last name, email; the first failure
                        // shows its toast and stops. Trimming makes whitespace-only input count as
                        // empty.
                        if (subFirstName.getText().toString().trim().equals("")) {

                            Toast.makeText(ActivityWelcome.this, getString(R.string.sub_toast_first_name), Toast.LENGTH_LONG).show();

                        } else if (subLastName.getText().toString().trim().equals("")) {

                            Toast.makeText(ActivityWelcome.this, getString(R.string.sub_toast_last_name), Toast.LENGTH_LONG).show();

                        } else if (!Utilities.isValidEmail(subEmail.getText().toString().trim())) {

                            Toast.makeText(ActivityWelcome.this, getString(R.string.sub_toast_email), Toast.LENGTH_LONG).show();

                        } else {

                            SubscribeModel userDetails = new SubscribeModel();
                            userDetails.setFirstName(subFirstName.getText().toString().trim());
                            userDetails.setLastName(subLastName.getText().toString().trim());
                            userDetails.setEmail(subEmail.getText().toString().trim());
                            // The dialog is handed to the runnable together with the trimmed
                            // details.
                            new SubscribeRunnable(mThis, dialog).setUserData(userDetails).start();

                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Assigned after build() but before show(), so the button callbacks find them set; each
        // call replaces them with the new dialog's views.
        subEmail = (EditText) dialog.getCustomView().findViewById(R.id.subEmail);
        subFirstName = (EditText) dialog.getCustomView().findViewById(R.id.subFirstName);
        subLastName = (EditText) dialog.getCustomView().findViewById(R.id.subLastName);

        dialog.show();
    }

    /**
     * Binds one card per title, taking the description, icon and header color at the same index.
     */
    class GridAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;
        private ImageView icon;
        private TextView title;
        private TextView description;
        private Context context;
        /**
         * These view fields hold only the views of the latest getView call and are reassigned each
         * time.
         */
        private View row;
        private String[] titles;
        private String[] descriptions;
        private int[] icons;
        private String[] colors;


        GridAdapter(Context c, String[] titles, String[] descriptions, String[] colors, int[] icons) {

            // Passing titles to super makes getCount() equal titles.length.
            super(c, R.layout.layout_item_card, R.id.titleText, titles);
            this.context = c;
            this.titles = titles;
            this.descriptions = descriptions;
            this.icons = icons;
            this.colors = colors;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled card is reused when offered; otherwise a new one is inflated without
            // attaching it to the grid.
            row = convertView;

            if (row == null) {

                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.layout_item_card, parent, false);

            }

            icon = (ImageView) row.findViewById(R.id.imageView);
            title = (TextView) row.findViewById(R.id.titleText);
            // The header color cycles through the first four entries: position 5 uses colors[1].
            // Color.parseColor throws IllegalArgumentException on a badly formatted string.
            title.setBackgroundColor(Color.parseColor(colors[position % 4]));
            description = (TextView) row.findViewById(R.id.descText);

            icon.setImageResource(icons[position]);
            title.setText(titles[position]);
            description.setText(descriptions[position]);

            return row;

        }
    }
}
