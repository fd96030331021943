/*
 * Posts a notification that opens the app's store page for a given package ID when tapped,
 * inviting the user to rate the app.
 */
package com.talrilio.lib.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.talrilio.wlp.lgv30.R;

public class NotificationHelper {
    /**
     * A fixed ID, so each call replaces any rate notification already showing instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID_RATE = 89167;
    private Context mContext;

    public NotificationHelper(Context context) {
        this.mContext = context;
    }

    public void createNotification(String PackageID) {
        // The package ID is appended to the market URI string resource to form the store link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getResources().getString(R.string.app_market_uri) + PackageID));
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
        NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        // Auto-cancel removes the notification once it is tapped; DEFAULT_ALL uses the default
        // sound, vibration and lights.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setTicker("Rate " + mContext.getResources().getString(R.string.app_name));

        mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getResources().getString(R.string.notification_message))
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.app_notification_rate);

        mBuilder.setContentIntent(pi);
        mNotifyManager.notify(NOTIFICATION_ID_RATE, mBuilder.build());
    }
}
