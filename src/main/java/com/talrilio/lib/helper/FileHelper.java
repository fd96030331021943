/*
 * Stores wallpaper images under the external Pictures/<app name>/ folder or in the external cache.
 * Bundled wallpapers are copied from raw resources. The 4K versions are fetched by building a
 * server URL from the wallpaper index and app name and starting DownloadAsync. The gallery save
 * and the download both ask the media scanner to index the new file. getFileSaveLocation builds
 * each destination folder and creates it if it is missing.
 */
package com.talrilio.lib.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.talrilio.lib.async.DownloadAsync;
import com.talrilio.wlp.lgv30.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {

    private static String TAG = "FileHelper";

    /**
     * Returns true once the download has been started, not when it has finished; DownloadAsync's
     * dialogs report the outcome. The context must be an AppCompatActivity because it is cast to
     * one below.
     */
    public static boolean downloadWallpaper(Context context, int index) {
        boolean done = false;

        if (index < 0) {
            ViewHelper.displayErrorDialog(context, R.string.download_wallpaper_title, R.string.dialog_message_error);
        } else {
            // File name that's the same with the ones in server's wallpapers folder
            int fileIndex = (index + 1) % 100;
            // Server names are two-digit and wrap at 100: index 4 gives "wallpaper_05_4K.jpg", and
            // index 99 gives "wallpaper_00_4K.jpg".
            String fileName = "wallpaper_" + ((fileIndex < 10) ? "0" : "") + String.format(Locale.ENGLISH, "%d", fileIndex) + "_4K.jpg";

            if (fileName.contains("?")) {
                ViewHelper.displayErrorDialog(context, R.string.download_wallpaper_title, R.string.dialog_message_error);
            } else {
                // Generate file name in the following format: wallpaper_<number>_4K_<date-time>.jpg
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                // The local name uses the unpadded, unwrapped index+1 plus a timestamp in the 4K
                // subfolder, e.g. index 4 gives wallpaper_5_4K_<stamp>.jpg.
                String saveTo = getFileSaveLocation(context, "4K") + "wallpaper_" + (index + 1) + "_4K_" + timeStamp + ".jpg";

                // Build the download URL according to application's title
                String appName = context.getString(R.string.app_name).replace(" ", "-").toLowerCase();
                // The server folder comes from the app name, lower-cased with spaces turned into
                // hyphens, so "My App" becomes "my-app".
                String downloadURL = context.getString(R.string.download_wallpaper_host_url) + appName + "/wallpapers/" + fileName;

                Log.i(TAG, "Downloading 4K image from  " + downloadURL);

                // This will trigger the actual download
                new DownloadAsync((AppCompatActivity) context, downloadURL, saveTo).execute();

                done = true;
            }
        }

        return done;
    }

    /**
     * Copies a raw resource to a fixed file in the external cache, replacing it on each call.
     * Returns its file URI string, or "" after any failure, so callers must check for the empty
     * string.
     */
    public static String saveImageToCache(Context context, int wallpaperRes) {
        String filePath = "";

        File outputFile = new File(context.getExternalCacheDir() + "/file-to-crop.jpg");

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = context.getResources().openRawResource(wallpaperRes);
            int write = 0;

            outputFile.createNewFile();

            fileOutputStream = new FileOutputStream(outputFile);
            byte[] buff = new byte[4096];

            // Copies in 4096-byte chunks until read returns no more bytes.
            while ((write = inputStream.read(buff)) > 0) {
                fileOutputStream.write(buff, 0, write);
            }

            inputStream.close();
            fileOutputStream.close();

            // Only reached after both streams closed without error, so a non-empty result means a
            // complete file.
            filePath = Uri.fromFile(outputFile).toString();
        } catch (Exception e) {
            // Only the failure path needs closeStreams, since the success path has already closed
            // both streams.
            closeStreams(inputStream, fileOutputStream);
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Returns true after showing the saved dialog and sending the scan broadcast. Any exception
     * instead shows the failure dialog and returns false.
     */
    public static boolean saveImageToGallery(Context context, int wallpaperRes) {
        // Setup folders and directories
        String folderPath = "/Pictures/" + context.getResources().getString(R.string.app_name) + "/";

        File root = Environment.getExternalStorageDirectory();
        File myDir = new File(root.getAbsolutePath() + folderPath);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        // Generate file name in the following format: wallpaper_<date-time>.jpg
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String fileName = "wallpaper_" + timeStamp + ".jpg";

        File outputFile = new File(getFileSaveLocation(context, null) + fileName);

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = context.getResources().openRawResource(wallpaperRes);
            // totalBytes counts the bytes copied so the success message can report the file size.
            int write = 0, totalBytes = 0;

            outputFile.createNewFile();

            fileOutputStream = new FileOutputStream(outputFile);
            byte[] buff = new byte[4096];

            while ((write = inputStream.read(buff)) > 0) {
                fileOutputStream.write(buff, 0, write);
                totalBytes += write;
            }

            inputStream.close();
            fileOutputStream.close();

            // substring(1) drops the leading slash, so the message shows a path such as
            // "Pictures/<app name>/wallpaper_<stamp>.jpg" together with the byte count.
            ViewHelper.displayAlertDialog(context, R.string.save_wallpaper_title, String.format(context.getString(R.string.save_wallpaper_message_saved), folderPath.substring(1) + fileName, String.valueOf(totalBytes)), R.drawable.dialog_status_success);

            // Notify gallery with new file
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(outputFile);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

            return true;
        } catch (Exception e) {
            closeStreams(inputStream, fileOutputStream);
            ViewHelper.displayAlertDialog(context, R.string.save_wallpaper_title, R.string.save_wallpaper_message_fail, R.drawable.dialog_status_error);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Closes each stream that was opened, ignoring errors; for the failure paths above and the
     * wallpaper setters.
     */
    public static void closeStreams(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns an absolute folder path ending in a slash and creates the folder first if needed. A
     * null subfolder gives .../Pictures/<app name>/, and "4K" gives .../Pictures/<app name>/4K/.
     */
    private static String getFileSaveLocation(Context context, String addSubFolder) {
        File root = Environment.getExternalStorageDirectory();
        String folderPath = root.getAbsolutePath() + "/Pictures/" + context.getResources().getString(R.string.app_name) + "/";

        if (addSubFolder != null) {
            folderPath = root.getAbsolutePath() + "/Pictures/" + context.getResources().getString(R.string.app_name) + "/" + addSubFolder + "/";
        }

        File myDir = new File(folderPath);

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        return folderPath;
    }
}
