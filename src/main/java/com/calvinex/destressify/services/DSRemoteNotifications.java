/*
 * Connects push notifications with the web page. A "remote_notifications:register" message checks
 * Play Services, then a background task registers with GCM, stores the token with the app version
 * code, and posts the device id, platform and token back as "remote_notifications:token". When
 * MainActivity opens with extras marked by EXTRA_REMOTE_NOTIFICATION, which GcmIntentService sets,
 * those fields are repacked as JSON, sent to the page as "remote_notifications:notification", and
 * the matching notification is removed. getRemoteNotificationToken returns "" once the stored
 * version code differs from the installed one.
 */
package com.calvinex.destressify.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvinex.destressify.DestressifyApp;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DSRemoteNotifications extends DSWebViewService {

    private static final String TAG = DSRemoteNotifications.class.getSimpleName();


    /**
     * Public key of the stored token, in the same preferences file as the version code it was
     * stored with.
     */
    public static final String PROPERTY_REMOTE_NOTIFICATION_TOKEN = "remote_notification_token";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static String PREFS_NAME = "destressify";

    /**
     * Boolean extra that GcmIntentService sets on the content intent to mark it as coming from a
     * push notification.
     */
    public static final String EXTRA_REMOTE_NOTIFICATION = "remote_notification";

    public static final String EXTRA_REMOTE_NOTIFICATION_MESSAGE_ID = "message_id";
    public static final String EXTRA_REMOTE_NOTIFICATION_ID = "id";
    public static final String EXTRA_REMOTE_NOTIFICATION_TITLE = "title";
    public static final String EXTRA_REMOTE_NOTIFICATION_DESCRIPTION = "description";
    public static final String EXTRA_REMOTE_NOTIFICATION_HTML = "html";
    public static final String EXTRA_REMOTE_NOTIFICATION_INFO = "remote_notification_info";


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The launching intent goes through the same path as later ones, so a tap that starts the
        // app still reaches the page.
        onNewIntent(getActivity().getIntent());
    }


    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            Bundle extras = intent.getExtras();
            if ((extras != null) && extras.getBoolean(EXTRA_REMOTE_NOTIFICATION, false)) {

                // The id default "1" is the tag GcmIntentService uses when a message has no id, so
                // the cancel below still finds that notification.
                String id = extras.getString(EXTRA_REMOTE_NOTIFICATION_ID, "1");
                String message_id = extras.getString(EXTRA_REMOTE_NOTIFICATION_MESSAGE_ID, "");
                String title = extras.getString(EXTRA_REMOTE_NOTIFICATION_TITLE, "");
                String description = extras.getString(EXTRA_REMOTE_NOTIFICATION_DESCRIPTION, "");
                String html = extras.getString(EXTRA_REMOTE_NOTIFICATION_HTML, "");

                try {

                    JSONObject info = new JSONObject();
                    info.put(EXTRA_REMOTE_NOTIFICATION_ID, id);
                    info.put(EXTRA_REMOTE_NOTIFICATION_MESSAGE_ID, message_id);
                    info.put(EXTRA_REMOTE_NOTIFICATION_TITLE, title);
                    info.put(EXTRA_REMOTE_NOTIFICATION_DESCRIPTION, description);
                    info.put(EXTRA_REMOTE_NOTIFICATION_HTML, html);
                    dispatchNotification(info);

                    // GcmIntentService posts with the id as tag and code 0, so this call clears
                    // exactly that notification.
                    if ((id != null) && !id.isEmpty())
                        getNotificationManager(getActivity()).cancel(id, 0);
                }
                catch (JSONException e) {

                    Log.e(TAG, "Error parsing remote notification", e);
                }
                catch (Exception e) {

                    Log.e(TAG, "Error dispatching remote notification", e);
                }
            }
        }
    }


    private void dispatchNotification(JSONObject info) {

        Log.i(TAG, "Dispatching remote notification: " + info);

        DSWebViewMessage message = new DSWebViewMessage("remote_notifications:notification", info);
        postMessage(message);
    }


    private static NotificationManager getNotificationManager(Context ctx) {

        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * The version code is stored next to the token so getRemoteNotificationToken can tell when it
     * is out of date.
     */
    public static void storeRemoteNotificationToken(Context context, String token) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving remote notification token on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REMOTE_NOTIFICATION_TOKEN, token);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }


    public static String getRemoteNotificationToken(Context context) {

        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REMOTE_NOTIFICATION_TOKEN, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // A token stored by a different app version is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE marks a missing version, and no installed version code equals it; a
        // stored 12 against an installed 13 also returns "".
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    private static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }


    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package fails only in an unexpected state, so the failure
            // becomes an unchecked exception rather than a version value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public DSRemoteNotifications()
    {
        super("remote_notifications", "1.0");
    }


    @Override
    public void onMessage(DSWebViewMessage message)
    {
        super.onMessage(message);

        // Other message types are left to the superclass.
        if (message.isType("remote_notifications:register"))
        {
            register();
        }
    }


    private void register()
    {
        // checkPlayServices may open an error dialog; when it returns false nothing is registered.
        if (checkPlayServices())
        {
            String token = getRemoteNotificationToken(getActivity().getApplicationContext());

            if (!token.isEmpty())
            {
            }

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
            // gcm.register blocks on the network, so it runs in an AsyncTask off the UI thread.
            registerInBackground(gcm);
        }
        else
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * The token may be "" when registration failed, and it is posted all the same, so the page
     * learns of the failure.
     */
    private void postNotificationToken(String token)
    {
        DSWebViewMessage message = new DSWebViewMessage("remote_notifications:token");

        try
        {
            message.data.put("id", DestressifyApp.getInstance(getActivity()).getAndroidId());
            message.data.put("platform", "android");
            message.data.put("token", token);
        }
        catch (JSONException ex)
        {
            // Fields set before the exception stay in the message, which is still posted.
            Log.wtf(TAG, ex);
        }

        postMessage(message);
    }


    private void registerInBackground(final GoogleCloudMessaging gcm)
    {
        // The screen may be gone when registration ends; the token is still stored.
        final Context ctx = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Stays "" when registration throws, and that value goes to onPostExecute.
                String token = "";

                try
                {
                    String SENDER_ID = "YOUR_GCM_SENDER_ID";
                    token = gcm.register(SENDER_ID);

                    Log.i(TAG, "Device registered for remote notifications, token =" + token);

                    // Reached only after register returns, so a failed attempt leaves any earlier
                    // stored token as it was.
                    storeRemoteNotificationToken(ctx, token);
                }
                catch (IOException ex)
                {
                    Log.w(TAG, "Failed to register for remote notifications.");
                }

                return token;
            }


            @Override
            protected void onPostExecute(String token)
            {
                // onPostExecute runs on the UI thread, where messages to the web view are posted.
                // A fragment whose screen is gone has no page to post to.
                if (isAdded()) {
                    postNotificationToken(token);
                }
            }
        }.execute();
    }


    /**
     * True only when Play Services reports SUCCESS; a recoverable error shows the system dialog
     * and still returns false, so the page has to send "register" again once the problem is
     * resolved.
     */
    private boolean checkPlayServices()
    {
        boolean available = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS)
        {
            available = false;

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.w(TAG, "This device is not supported.");
            }
        }

        return available;
    }
}
