/*
 * Downloads a file from a URL to a local path in two background stages, each with its own dialog.
 * First it checks for real internet access behind a spinner that cannot be dismissed. If that
 * check passes, its onPostExecute starts the inner DownloadTask. DownloadTask streams the response
 * into the target file and shows percentage progress in a cancellable dialog. When it finishes, it
 * asks the media scanner to index the file and shows a success or error dialog. The inner task
 * reads the outer instance's resources and target path.
 */
package com.talrilio.lib.async;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talrilio.lib.helper.ConnectivityHelper;
import com.talrilio.lib.helper.ViewHelper;
import com.talrilio.wlp.lgv30.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Callers build it with an activity, source URL and destination path, then call execute(); the
 * inner download never starts without this outer check.
 */
public class DownloadAsync extends AsyncTask<Void, Void, Void> {

    private AppCompatActivity mActivity;
    private Resources mResources;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background step returns.
     */
    private boolean isConnected;
    private MaterialDialog connectivityProgress;
    private String downloadUrl, saveFileTo;

    public DownloadAsync(AppCompatActivity activity, String downloadUrl, String saveFileTo) {
        mActivity = activity;
        isConnected = false;
        this.downloadUrl = downloadUrl;
        this.saveFileTo = saveFileTo;
        mResources = activity.getResources();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Non-cancelable indeterminate spinner, so the user cannot dismiss it while the probe
        // runs; onPostExecute closes it.
        connectivityProgress = new MaterialDialog.Builder(mActivity)
                .title(R.string.online_status_title)
                .content(R.string.online_status_checking)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        // The first true makes the helper probe a real host rather than trust the active network.
        // The second lets the helper post its own "not connected" alert, which is why nothing is
        // shown here for the offline case.
        isConnected = new ConnectivityHelper(mActivity).isNetworkConnected(true, true);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (connectivityProgress.isShowing()) {
            connectivityProgress.dismiss();
        }

        // When offline nothing more happens here; the user has already been told by the alert the
        // helper posted.
        if (isConnected) {
            new DownloadAsync.DownloadTask(mActivity, saveFileTo).execute(downloadUrl);
        }
    }

    /**
     * Non-static inner class, so it can reach the outer instance's mResources and saveFileTo.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private AppCompatActivity mActivity;
        private Resources mResources;

        private MaterialDialog downloadProgress;
        private String mTargetFile;

        public DownloadTask(AppCompatActivity activity, String targetFile) {
            mActivity = activity;
            mTargetFile = targetFile;
            mResources = DownloadAsync.this.mResources;
            // Captured as a final local so the anonymous cancel listener below can cancel this
            // task.
            final DownloadTask task = this;

            // Build the progress dialog; it is shown in onPreExecute
            downloadProgress = new MaterialDialog.Builder(mActivity)
                    .title(R.string.download_wallpaper_title)
                    .content(R.string.download_wallpaper_downloading)
                    .progress(false, 100, true)
                    .cancelable(true)
                    .build();

            // Backing out of the dialog cancels the task with interruption. AsyncTask then calls
            // onCancelled instead of onPostExecute, so no media scan or result dialog follows.
            downloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });
        }

        /**
         * The result string means: null when the copy completed, otherwise an error description
         * that onPostExecute treats as failure.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect OK status code from server for confirmation
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // Get the file size for progressing download
                int fileLength = connection.getContentLength();

                // Prepare the input and output streams
                input = connection.getInputStream();
                output = new FileOutputStream(mTargetFile);

                byte[] data = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // Checked once per 4096-byte chunk, so a cancel stops the copy at the next
                    // read.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }

                    // Because total is a long, total * 100 cannot overflow for large files. For
                    // example, 2048 bytes read of 4096 publishes 50.
                    total += count;

                    // Update the progress
                    if (fileLength > 0) {
                        // Update progress status depending on filesize and progress
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    // Write the buffered data to the output stream
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure becomes its text and so counts as an error: a malformed URL, a
                // connection or read error, or a file that cannot be opened.
                return e.toString();
            } finally {
                // Runs on every exit, including the HTTP error return and the cancel return. It
                // closes output before input, then disconnects.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            downloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Update progress dialog based on progress
            downloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            downloadProgress.dismiss();

            // Notify gallery with new file
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan broadcast is sent before the result is checked, so it goes out for both
            // outcomes.
            File f = new File(mTargetFile);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            mActivity.sendBroadcast(mediaScanIntent);

            // Any non-null result shows the same generic error message; the error text itself is
            // not displayed.
            if (result != null) {
                ViewHelper.displayAlertDialog(mActivity, R.string.download_wallpaper_title, R.string.download_wallpaper_error, R.drawable.dialog_status_error);
            } else {
                ViewHelper.displayAlertDialog(mActivity, R.string.download_wallpaper_title, mResources.getString(R.string.download_wallpaper_success) + " to file " + saveFileTo, R.drawable.dialog_status_success);
            }
        }
    }
}
