/*
 * Shows a full-screen gallery of wallpapers that ship as raw resources, with a thumbnail pager
 * whose selected page drives a background loader that decodes the full image into a zoomable view.
 * findWallpapers fills two parallel lists of thumbnail and image ids that share indices, so one
 * pager position indexes both. Floating buttons apply the current image as home or lock-screen
 * wallpaper, crop it before applying, save it, or hand it to a download helper; the crop, save and
 * download paths first ask for storage permission. One static progress dialog is shared by both
 * AsyncTasks and is dismissed on pause, on resume and when a task finishes. wallpaperId holds the
 * raw id of the image the loader last picked, and save and download act on it.
 */
package com.talrilio.wlp.lgv30;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pixplicity.multiviewpager.MultiViewPager;
import com.talrilio.lib.fragment.ThumbFragment;
import com.talrilio.lib.helper.FileHelper;
import com.talrilio.lib.helper.PermissionHelper;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.lib.utility.Utilities;
import com.talrilio.wlp.WallpaperApplication;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * adsHelper and setAdsHelper are not declared here, so they are inherited from ActivityBase.
 */
public class ActivityWallpaper extends ActivityBase {

    private String TAG = "WallpapersActivity";

    /**
     * Bound to the main looper, so background tasks post dialog creation and dismissal through it
     * onto the UI thread.
     */
    private Handler mHandler;
    /**
     * Lets the anonymous listeners and tasks pass the activity where `this` would mean the
     * listener itself.
     */
    private AppCompatActivity mThis;

    /**
     * Holds the most recent loader only; each page selection replaces it, and onDestroy cancels it
     * if it is still running.
     */
    private WallpaperLoader mLoader;

    /**
     * Its current item is the index into mImages used by the crop, set and lock-screen buttons.
     */
    private MultiViewPager thumbPager;
    /**
     * Parallel to mImages: the entry at index i is the thumbnail of the wallpaper whose raw id is
     * at index i, and the pager count comes from this list.
     */
    private ArrayList<Integer> mThumbs;
    private ArrayList<Integer> mImages;
    private SubsamplingScaleImageView mImageView;

    /**
     * Set by the loader before it decodes, so it names the image being shown even if decoding ran
     * out of memory; 0 means no load has started yet, and the save button treats 0 as nothing to
     * save.
     */
    private int wallpaperId;

    /**
     * Shared by WallpaperSetter and WallpaperLoader; null means no dialog is open, and each task
     * creates one only when it finds null.
     */
    private static MaterialDialog mProgressDialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the full-screen UI, fills the image lists, sets up the pager (which starts the first
     * load) and the ads, then wires each floating button.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Window features have to be requested before any content is set, or the framework throws,
        // so this comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.layout_activity_wallpapers);

        // Initialize handler for UI tasks
        mHandler = new Handler(Looper.getMainLooper());

        // Initialize activity reference
        mThis = this;

        // Initialize FireBase Analytics
        setFbAnalytics();

        // The lists from findWallpapers must exist before setupGallery, because the adapter count
        // and the first load both read them.
        mImageView = (SubsamplingScaleImageView) findViewById(R.id.wallpaper);

        // Find wallpapers
        findWallpapers();

        // Initialize the gallery
        setupGallery();

        // Initialize ads
        setAdsHelper();

        // Load ads
        loadAds();

        // Menu Button
        FloatingActionMenu fabWallpaperMenu = (FloatingActionMenu) findViewById(R.id.fabWallpaperMenu);
        fabWallpaperMenu.getMenuIconView().setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_menu, null));

        // Set/Crop Button
        FloatingActionButton fabSetCrop = (FloatingActionButton) findViewById(R.id.setCropWallpaper);
        fabSetCrop.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_crop, null));
        // Cropping needs read access to storage; without it the user is asked first and the
        // request uses code 101, which onRequestPermissionsResult maps to the crop messages.
        fabSetCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionHelper.isPermissionGrantedFor(mThis, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new MaterialDialog.Builder(mThis)
                            .title(R.string.grant_crop_title)
                            .content(R.string.grant_crop_message)
                            .iconRes(R.drawable.dialog_status_question)
                            .cancelable(false)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    PermissionHelper.askPermissionFor(mThis, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    ViewHelper.displayAlertDialog(mThis, R.string.grant_crop_title, R.string.grant_crop_no, R.drawable.dialog_status_error);
                                }
                            }).show();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Resources res = getResources();
                            int id = mImages.get(thumbPager.getCurrentItem());
                            Uri resUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(id)
                                    + '/' + res.getResourceTypeName(id) + '/' + res.getResourceEntryName(id));
                            // start(mThis) launches the crop screen for a result, so the cropped
                            // image comes back through onActivityResult.
                            CropImage.activity(resUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .start(mThis);
                        }
                    });
                }
            }
        });

        // Set Button
        FloatingActionButton fabSetWallpaper = (FloatingActionButton) findViewById(R.id.setWallpaper);
        fabSetWallpaper.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_apply, null));
        fabSetWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the pager's current item, not wallpaperId, and opens a new raw stream that
                // WallpaperSetter closes when it is done.
                setBackgroundWallpaper(getResources().openRawResource(mImages.get(thumbPager.getCurrentItem())));
            }
        });

        // Set LockScreen Button only on Android 7 Nougat or later
        if (Utilities.checkIsNougat()) {
            // The button is made visible only here; setStream with WallpaperManager.FLAG_LOCK
            // exists from API 24, the level Nougat starts at.
            FloatingActionButton fabSetLockScreenWallpaper = (FloatingActionButton) findViewById(R.id.setLockScreenWallpaper);
            fabSetLockScreenWallpaper.setVisibility(View.VISIBLE);
            fabSetLockScreenWallpaper.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_set_lock, null));
            fabSetLockScreenWallpaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new MaterialDialog.Builder(mThis)
                            .title(R.string.set_lock_screen_wallpaper_title)
                            .content(R.string.set_lock_screen_wallpaper_message)
                            .iconRes(R.drawable.dialog_status_question)
                            .cancelable(false)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // The stream goes to setLockScreenWallpaper, which runs on the
                                    // UI thread and closes it.
                                    setLockScreenWallpaper(getResources().openRawResource(mImages.get(thumbPager.getCurrentItem())));
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }

        // Save Button
        FloatingActionButton fabSaveWallpaper = (FloatingActionButton) findViewById(R.id.saveWallpaper);
        fabSaveWallpaper.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_save, null));
        fabSaveWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs write access; the request uses code 100, the same code the download
                // button uses.
                if (!PermissionHelper.isPermissionGrantedFor(mThis, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new MaterialDialog.Builder(mThis)
                            .title(R.string.grant_save_title)
                            .content(R.string.grant_save_message)
                            .iconRes(R.drawable.dialog_status_question)
                            .cancelable(false)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    PermissionHelper.askPermissionFor(mThis, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    ViewHelper.displayAlertDialog(mThis, R.string.grant_save_title, R.string.grant_save_no, R.drawable.dialog_status_error);
                                }
                            }).show();
                } else {
                    // 0 is the value setupGallery writes before the first load, so saving is
                    // refused until a loader has picked an image.
                    if (wallpaperId == 0) {
                        ViewHelper.displayAlertDialog(mThis, R.string.save_wallpaper_title, R.string.save_wallpaper_message_fail, R.drawable.dialog_status_error);
                    } else {
                        final MaterialDialog saveProgress = new MaterialDialog.Builder(mThis)
                                .title(R.string.save_wallpaper_title)
                                .content(R.string.save_wallpaper_message_saving)
                                .progress(true, 0)
                                .cancelable(false)
                                .show();
                        // The save runs on the main thread through the handler one second later,
                        // which lets the spinner draw before FileHelper.saveImageToGallery does
                        // its work.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean saved = FileHelper.saveImageToGallery(mThis, wallpaperId);
                                if (saved) {
                                    saveProgress.dismiss();
                                } else {
                                    // On failure the dialog is dismissed only if it still exists
                                    // and is showing; either way the spinner does not stay up.
                                    if ((saveProgress != null) && saveProgress.isShowing()) {
                                        saveProgress.dismiss();
                                    }
                                }
                            }
                        }, 1000);
                    }
                }
            }
        });

        // Back button
        FloatingActionButton fabBack = (FloatingActionButton) findViewById(R.id.back);
        fabBack.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_back, null));
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Download Button
        FloatingActionButton fabDownload4K = (FloatingActionButton) findViewById(R.id.downloadWallpaper);
        fabDownload4K.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.fab_download_4k, null));
        fabDownload4K.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 100 like the save button, so granting or denying here shows
                // the save-titled result dialogs.
                if (!PermissionHelper.isPermissionGrantedFor(mThis, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new MaterialDialog.Builder(mThis)
                            .title(R.string.grant_download_title)
                            .content(R.string.grant_download_message)
                            .iconRes(R.drawable.dialog_status_question)
                            .cancelable(false)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    PermissionHelper.askPermissionFor(mThis, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    ViewHelper.displayAlertDialog(mThis, R.string.grant_download_title, R.string.grant_download_no, R.drawable.dialog_status_error);
                                }
                            }).show();
                } else {
                    new MaterialDialog.Builder(mThis)
                            .title(R.string.download_wallpaper_title)
                            .content(R.string.download_wallpaper_message)
                            .iconRes(R.drawable.dialog_status_question)
                            .cancelable(false)
                            .positiveText(R.string.dialog_button_yes)
                            .onPositive(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    // indexOf turns the raw resource id back into its list
                                    // position, so the helper gets the same index the pager and
                                    // the lists use.
                                    FileHelper.downloadWallpaper(mThis, mImages.indexOf(wallpaperId));
                                }
                            })
                            .negativeText(R.string.dialog_button_no)
                            .onNegative(new SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is static, so it is cleared whenever the activity leaves the foreground.
        dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a dialog still referenced from before the activity was paused.
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a decode that is still running; a finished loader is left alone.
        if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When request is canceled, the results array is empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 100 comes from both save and download, 101 from crop; any other code shows
            // nothing.
            if (requestCode == 100) {
                ViewHelper.displayAlertDialog(mThis, R.string.grant_save_title, R.string.grant_save_yes, R.drawable.dialog_status_success);
            } else if (requestCode == 101) {
                ViewHelper.displayAlertDialog(mThis, R.string.grant_crop_title, R.string.grant_crop_yes, R.drawable.dialog_status_success);
            }
        } else {
            if (requestCode == 100) {
                ViewHelper.displayAlertDialog(mThis, R.string.grant_save_title, R.string.grant_save_no, R.drawable.dialog_status_error);
            } else if (requestCode == 101) {
                ViewHelper.displayAlertDialog(mThis, R.string.grant_crop_title, R.string.grant_crop_no, R.drawable.dialog_status_error);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the request code the crop library uses for the activity started by
        // CropImage.activity(...).start. Any other result, including a cancelled crop, shows the
        // failure snack.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // getActivityResult reads the crop outcome out of the returned intent, and its URI
                // points at the cropped image.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri imageUri = result.getUri();
                try {
                    // The content stream is closed by WallpaperSetter after decoding; if opening
                    // the URI throws, the catch below shows the failure snack.
                    setBackgroundWallpaper(getContentResolver().openInputStream(imageUri));
                } catch (Exception e) {
                    ViewHelper.displaySnack(this, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
                    e.printStackTrace();
                }
            } else {
                ViewHelper.displaySnack(this, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
            }
        } else {
            ViewHelper.displaySnack(this, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * adsHelper is set up by setAdsHelper in onCreate before this runs; when it is null no banner
     * is loaded.
     */
    private void loadAds() {
        if (adsHelper != null) {
            // Load Banner Ad
            adsHelper.loadBannerAd(R.id.adViewWallpapers);
        }
    }

    /**
     * Collection is switched on explicitly; the timeout of 1,000,000 ms is 1000 seconds, about
     * 16.7 minutes of inactivity before a session ends.
     */
    private void setFbAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mThis);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        mFirebaseAnalytics.setMinimumSessionDuration(5000); //5sec
        mFirebaseAnalytics.setSessionTimeoutDuration(1000000);
    }

    /**
     * Looks up each name from the wallpapers string array, and keeps a wallpaper only when both
     * its raw image and its drawable named with the suffix _small exist. getIdentifier returns 0
     * when a name is missing, so a name x without drawable x_small is skipped entirely. Adding to
     * both lists in the same step keeps them aligned. The capacity of 24 only sizes the lists at
     * first; they grow past it.
     */
    private void findWallpapers() {
        mThumbs = new ArrayList<>(24);
        mImages = new ArrayList<>(24);

        final Resources resources = getResources();
        final String packageName = getApplication().getPackageName();

        final String[] extras = resources.getStringArray(R.array.wallpapers);
        for (String extra : extras) {
            int res = resources.getIdentifier(extra, "raw", packageName);
            if (res != 0) {
                final int thumbRes = resources.getIdentifier(extra + "_small", "drawable", packageName);
                if (thumbRes != 0) {
                    mThumbs.add(thumbRes);
                    mImages.add(res);
                }
            }
        }
    }

    /**
     * Attaches a thumbnail adapter and starts a new loader each time a page is selected,
     * cancelling one that is still running. The pager does not report a selection for its first
     * page, so the first load is started here by hand with position 0.
     */
    private void setupGallery() {
        thumbPager = (MultiViewPager) findViewById(R.id.pagerThumb);
        FragmentStatePagerAdapter thumbAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mThumbs.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Each thumbnail fragment gets its position together with the whole thumbnail
                // list.
                return ThumbFragment.create(position, mThumbs);
            }
        };
        thumbPager.setAdapter(thumbAdapter);
        thumbPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
                    // cancel() is the loader's own wrapper around cancel(true), so a decode
                    // already in progress is interrupted.
                    mLoader.cancel();
                }
                mLoader = (WallpaperLoader) new WallpaperLoader().execute(position);
            }
        });

        // Reset before the first load so saving is refused until the loader writes a real id.
        wallpaperId = 0;
        mLoader = (WallpaperLoader) new WallpaperLoader().execute(0);
    }

    /**
     * Decoding, scaling and applying run off the UI thread in a new WallpaperSetter, which also
     * closes the stream.
     */
    private void setBackgroundWallpaper(InputStream inputStream) {
        new WallpaperSetter().execute(inputStream);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.N)
    private void setLockScreenWallpaper(InputStream inputStream) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getBaseContext());
            wallpaperManager.setStream(inputStream, null, true, WallpaperManager.FLAG_LOCK);
            ViewHelper.displaySnack(this, R.string.set_wallpaper_message_success, null, Snackbar.LENGTH_LONG);
        } catch (Exception e) {
            ViewHelper.displaySnack(this, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
            finish();
        } finally {
            FileHelper.closeStreams(inputStream);
        }
    }

    /**
     * Resetting the field to null lets the next task that runs create a new dialog.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Decodes the stream, scales it to exactly the screen width and height, and sets it as the
     * home wallpaper. The scale ignores aspect ratio, e.g. a 2160x3840 source on a 1080x1920
     * screen halves each side, while other shapes are stretched. The outer catch covers decoding
     * and scaling; the inner one covers setBitmap alone; both show the failure snack. The stream
     * is closed in every case.
     */
    private class WallpaperSetter extends AsyncTask<InputStream, Void, Void> {

        /**
         * Read once when the task is constructed, on the UI thread, before execute is called.
         */
        int height = WallpaperApplication.getScreenHeight();
        int width = WallpaperApplication.getScreenWidth();

        @Override
        protected Void doInBackground(InputStream... params) {
            // The null check runs on the worker thread, but the dialog is created later on the
            // main thread through the posted runnable.
            if (mProgressDialog == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = new MaterialDialog.Builder(mThis)
                                .content(R.string.set_wallpaper_message_setting)
                                .progress(true, 0)
                                .cancelable(false)
                                .show();
                    }
                });
            }

            try {
                Bitmap temp = BitmapFactory.decodeStream(params[0]);
                Bitmap bitmap = Bitmap.createScaledBitmap(temp, width, height, true);
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(mThis);
                // One offset step each way and a desired size equal to the screen ask for a
                // wallpaper that fits one page instead of scrolling across home screens.
                wallpaperManager.setWallpaperOffsetSteps(1, 1);
                wallpaperManager.suggestDesiredDimensions(width, height);
                try {
                    wallpaperManager.setBitmap(bitmap);
                    // The snack carries a "View" action label; the other outcomes show no action.
                    ViewHelper.displaySnack(mThis, R.string.set_wallpaper_message_success, "View", Snackbar.LENGTH_LONG);
                } catch (Exception e) {
                    ViewHelper.displaySnack(mThis, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                ViewHelper.displaySnack(mThis, R.string.set_wallpaper_message_fail, null, Snackbar.LENGTH_LONG);
                e.printStackTrace();
            } finally {
                // Closing happens here, after all use, whether decoding or setting succeeded or
                // failed.
                FileHelper.closeStreams(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
    }

    // An AsyncTask that will load each image and set it
    private class WallpaperLoader extends AsyncTask<Integer, Void, ImageSource> {

        /**
         * Returns null at once when cancelled before starting; otherwise it maps the pager
         * position to a raw id, records it in wallpaperId and decodes it with the shared bitmap
         * options. An OutOfMemoryError is caught and leaves the result null, which keeps the
         * previous image on screen.
         */
        @Override
        protected ImageSource doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }

            if (mProgressDialog == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = new MaterialDialog.Builder(mThis)
                                .content(R.string.chooser_loader_loading)
                                .progress(true, 0)
                                .cancelable(false)
                                .show();
                    }
                });
            }

            ImageSource b = null;
            try {
                // params[0] is a pager position, and it indexes mImages the same way it indexes
                // mThumbs.
                wallpaperId = mImages.get(params[0]);
                Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), wallpaperId, Utilities.getBitmapOptions());
                b = ImageSource.bitmap(bitmapImage);
            } catch (OutOfMemoryError e) {
            }

            return b;
        }

        @Override
        protected void onPostExecute(ImageSource b) {
            // The dialog is dismissed for every delivered result, null included; AsyncTask calls
            // onCancelled instead of this method for a cancelled task.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            // null comes from an early cancel or an OutOfMemoryError, and the view keeps whatever
            // it showed before.
            if (b == null) {
                return;
            }

            if (!isCancelled()) {
                mImageView = (SubsamplingScaleImageView) findViewById(R.id.wallpaper);

                // Center-crop as the minimum scale fills the whole view at the smallest zoom and
                // trims the overflowing sides.
                mImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

                mImageView.setImage(b);
            }
        }

        /**
         * Gives the page listener a no-argument cancel that always interrupts the running decode.
         */
        void cancel() {
            super.cancel(true);
        }

    }


}
