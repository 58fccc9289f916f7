package com.calvinex.destressify.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvinex.destressify.MainActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls {@code
 * completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private NotificationManager mNotificationManager;

    /**
     * Runs on a worker thread, one intent at a time, so the work here may block.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendNotification(extras);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle data) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The GCM extras are copied into the launch intent and flagged, so
        // DSRemoteNotifications.onNewIntent recognizes and forwards them.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(data);
        intent.putExtra(DSRemoteNotifications.EXTRA_REMOTE_NOTIFICATION, true);
        intent.setAction(data.getString(DSRemoteNotifications.EXTRA_REMOTE_NOTIFICATION_ID, "1"));

        // The action is the message id, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // writes a newer message's extras into the one of its id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String description = data.getString(DSRemoteNotifications.EXTRA_REMOTE_NOTIFICATION_DESCRIPTION, "");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(data.getString(DSRemoteNotifications.EXTRA_REMOTE_NOTIFICATION_TITLE, "DeStressify"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(description))
                .setContentText(description)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);


        mBuilder.setContentIntent(contentIntent);
        // The tag defaults to "1", the same default DSRemoteNotifications uses when cancelling.
        // Messages with the same id replace each other's notification.
        String id = data.getString(DSRemoteNotifications.EXTRA_REMOTE_NOTIFICATION_ID, "1");
        mNotificationManager.notify(id, 0, mBuilder.build());
    }
}
