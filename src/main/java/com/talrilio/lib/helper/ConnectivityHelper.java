/*
 * Decides whether the device is online. It can probe a fixed public web host, not just rely on the
 * active network. When asked to, it reports an offline result by posting an alert dialog to the
 * main thread. That lets it be called from a background thread, as DownloadAsync does.
 */
package com.talrilio.lib.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.talrilio.wlp.lgv30.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityHelper {
    private AppCompatActivity mActivity;
    private Handler mHandler;

    public ConnectivityHelper(AppCompatActivity activity) {
        mActivity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * When hasInternetAccess is true this performs blocking network I/O, so it must not run on the
     * main thread.
     */
    public boolean isNetworkConnected(boolean hasInternetAccess, boolean alertNotOnline) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean online = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            // Only an HTTP 200 from the probe counts as online. A timeout (3 s connect, 4 s read),
            // another status or any IOException leaves online false.
            if (hasInternetAccess) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                    urlc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(3000);
                    urlc.setReadTimeout(4000);
                    urlc.connect();

                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        online = true;
                    } else {
                        if (alertNotOnline) {
                            postAlertDialog();
                        }
                    }
                    urlc.disconnect();
                } catch (IOException e) {
                    if (alertNotOnline) {
                        postAlertDialog();
                    }
                }
            } else {
                // Without a probe, a connected active network is enough.
                online = true;
            }
        } else {
            if (alertNotOnline) {
                postAlertDialog();
            }
        }

        return online;
    }

    /**
     * Posted through a main-looper handler, so the dialog is created on the UI thread even when
     * isNetworkConnected runs in the background.
     */
    private void postAlertDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewHelper.displayAlertDialog(mActivity, R.string.online_status_title, R.string.online_status_not_connected, R.drawable.dialog_status_error);
            }
        });
    }
}
