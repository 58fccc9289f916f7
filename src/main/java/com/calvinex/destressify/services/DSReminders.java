/*
 * Keeps the reminders sent by the web page as JSON strings in a private preferences file keyed by
 * reminder id, and sets one wake-up alarm per stored reminder. The page's "reminders:set" and
 * "reminders:clear" messages replace or wipe that store. Alarms are cancelled before the store
 * changes, because cancelAllAlarms finds alarms only through the stored ids. When an alarm fires,
 * AlarmReceiver posts a notification and drops that reminder from the store; tapping it opens
 * MainActivity, whose intent onNewIntent forwards to the page as "reminders:notification".
 * TimeChangeReceiver shifts stored dates to the new zone offset and reschedules them, and
 * StartupReceiver schedules the stored set again.
 */
package com.calvinex.destressify.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvinex.destressify.MainActivity;
import com.calvinex.destressify.R;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DSReminders extends DSWebViewService {

    private static final String TAG = DSReminders.class.getSimpleName();
    /**
     * Used as the key of a boolean extra: the intents built in this class set it to true, and
     * onNewIntent and AlarmReceiver act only on intents that carry it.
     */
    private static final String TOKEN = "com.android.datetimepicker_1_cU|k=d%E&JjaEG0dR{EI$yoMaXJ4,+LI+wN^-GVVDQo|@j9$CFHF{)j-aA|=e)ic";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * The reminder's id and its full JSON text travel in these two extras, from the alarm intent
     * into the notification's content intent and back to the page.
     */
    private static final String EXTRA_NOTIFICATION_INFO = "notification_info";


    public DSReminders() {

        super("reminders", "1.0");
    }


    // FRAGMENT

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Handles the intent that launched the activity, so a notification tap that starts the app
        // fresh reaches the page just as an intent passed later to onNewIntent does.
        onNewIntent(getActivity().getIntent());
    }


    // MESSAGES (Native -> WebView)

    @Override
    public void onNewIntent(Intent intent) {

        if ((intent != null) && intent.getBooleanExtra(TOKEN, false)) {

            String info = intent.getStringExtra(EXTRA_NOTIFICATION_INFO);
            if (info != null) {

                try {

                    JSONObject reminder = new JSONObject(info);
                    dispatchNotification(reminder);

                    // optString gives "" for a missing "_id", which skips the cancel; otherwise
                    // this removes the notification posted with that tag and code 0, the form
                    // showNotification uses.
                    String id = reminder.optString("_id");
                    if ((id != null) && !id.isEmpty())
                        getNotificationManager(getActivity()).cancel(id, 0);
                }
                catch (JSONException e) {

                    Log.e(TAG, "Error parsing reminder notification", e);
                }
                catch (Exception e) {

                    Log.e(TAG, "Error dispatching reminder notification", e);
                }
            }
        }

    }


    private void dispatchNotification(JSONObject reminder) {

        Log.i(TAG, "Dispatching reminder notification: " + reminder);

        DSWebViewMessage message = new DSWebViewMessage("reminders:notification", reminder);
        postMessage(message);
    }


    // MESSAGES (WebView -> Native)

    @Override
    public void onMessage(DSWebViewMessage message) {

        super.onMessage(message);

        // Types other than these three are left to the superclass call above.
        if (message.isType("reminders:set"))
            onRemindersSet(message);

        else if (message.isType("reminders:clear"))
            onRemindersClear(message);

        else if (message.isType("reminders:badge"))
            onRemindersBadge(message);
    }


    private void onRemindersSet(DSWebViewMessage message) {

        Context ctx = getActivity();

        try {

            // Cancel has to come before save: cancelAllAlarms walks the stored ids, so saving
            // first would lose the old ids while their alarms stay set.
            cancelAllAlarms(ctx);
            // The message data is expected to map each reminder id to a reminder object.
            saveReminders(ctx, message.data);
            scheduleAllAlarms(ctx);
        }
        catch (Exception e) {

            Log.e(TAG, "Exception while trying to set scheduled reminders", e);
        }
    }


    private void onRemindersClear(DSWebViewMessage message) {

        Context ctx = getActivity();

        try {

            // Alarms are cancelled while their ids are still stored; clearing the store first
            // would leave them set.
            cancelAllNotifications(ctx);
            cancelAllAlarms(ctx);
            clearSavedReminders(ctx);
        }
        catch (Exception e) {

            Log.e(TAG, "Exception while trying to clear scheduled reminders", e);
        }
    }


    private void onRemindersBadge(DSWebViewMessage message) {
    }


    // BROADCAST RECEIVERS

    public static class TimeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            Log.i(TAG, "Processing time change");

            // Order matters: old alarms go while their times are still known, dates are shifted,
            // then alarms are set at the shifted times.
            cancelAllAlarms(ctx);
            updateAllReminders(ctx);
            scheduleAllAlarms(ctx);
        }
    }


    // BOOT RECEIVER

    public static class StartupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            // Reminders whose trigger time has already passed are skipped by scheduleAllAlarms, so
            // only future ones are set.
            scheduleAllAlarms(ctx);
        }
    }


    // ALARM RECEIVER

    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            // Only alarm intents built by getAlarmIntent carry the token; anything else is
            // ignored.
            if ((intent != null) && intent.getBooleanExtra(TOKEN, false))
                showNotification(ctx, intent);
        }
    }


    // SAVE / RESTORE

    private static SharedPreferences getSharedPreferences(Context ctx) {

        // The file must hold only reminders, because saveReminders and
        // clearSavedReminders wipe it whole.
        return ctx.getSharedPreferences(DSReminders.class.getName(), Context.MODE_PRIVATE);
    }


    /**
     * The editor is cleared first, so the store ends up holding exactly the given set; a value
     * that is not an object is logged and skipped, so {"a":{...},"b":5} saves only "a".
     */
    private static void saveReminders(Context ctx, JSONObject reminders) {

        Log.d(TAG, "saveReminders: saving " + reminders.length() + " reminders");

        SharedPreferences saved = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = saved.edit().clear();

        for (Iterator<String> i = reminders.keys(); i.hasNext();) {

            String id = i.next();

            try {

                JSONObject reminder = reminders.getJSONObject(id);
                editor.putString(id, reminder.toString());
            }
            catch (JSONException e) {

                Log.w(TAG, "Unable to save reminder: " + id, e);
            }
        }

        // commit writes at once, so scheduleAllAlarms, called right after in onRemindersSet, reads
        // the new set.
        editor.commit();
    }


    private static void clearSavedReminders(Context ctx) {

        Log.d(TAG, "clearSavedReminders");
        getSharedPreferences(ctx).edit().clear().commit();
    }


    /**
     * Keeps each reminder at the same wall-clock reading after a zone change by moving its
     * absolute time by the change in offset; a reminder without "_offset" is treated as stored at
     * offset 0.
     */
    private static void updateAllReminders(Context ctx) {

        SharedPreferences saved = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = saved.edit();

        for (String id : saved.getAll().keySet()) {

            try {

                JSONObject reminder = new JSONObject(saved.getString(id, ""));

                long date = reminder.optLong("date");
                long offset = reminder.optLong("_offset");

                long newOffset = TimeZone.getDefault().getOffset(date);
                // Example: "_offset" 0 and a new offset of +3600000 give date - 3600000; adding
                // the new offset back yields the old local reading, so the alarm rings at the same
                // clock time.
                date = date + offset - newOffset;

                reminder.put("date", date);
                reminder.put("_offset", newOffset);

                editor.putString(id, reminder.toString());
            }
            catch (JSONException e) {

                Log.w(TAG, "Unable to update " + id, e);
            }

            editor.commit();
        }
    }


    // ALARMS

    private static AlarmManager getAlarmManager(Context ctx) {

        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }


    /**
     * The action is the reminder id, so each reminder gets its own PendingIntent, since extras do
     * not count when matching; a null reminder builds the same match without extras, which is all
     * cancel needs.
     */
    private static PendingIntent getAlarmIntent(Context ctx, String id, JSONObject reminder) {

        Intent intent = new Intent(ctx, AlarmReceiver.class).setAction(id);
        if (reminder != null) {

            intent.putExtra(EXTRA_NOTIFICATION_ID, id);
            intent.putExtra(EXTRA_NOTIFICATION_INFO, reminder.toString());
            intent.putExtra(TOKEN, true);
        }

        return PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Only ids still in the store are cancelled; a reminder that already fired was removed by
     * showNotification and has no pending alarm.
     */
    private static void cancelAllAlarms(Context ctx) {

        AlarmManager mgr = getAlarmManager(ctx);
        SharedPreferences saved = getSharedPreferences(ctx);
        for (String id : saved.getAll().keySet()) {

            Log.d(TAG, "Canceling alarm " + id);
            mgr.cancel(getAlarmIntent(ctx, id, null));
        }
    }


    private static void scheduleAllAlarms(Context ctx) {

        AlarmManager mgr = getAlarmManager(ctx);
        SharedPreferences saved = getSharedPreferences(ctx);

        for (String id : saved.getAll().keySet()) {

            try {

                JSONObject reminder = new JSONObject(saved.getString(id, ""));

                // Trigger time is "date" minus the optional "reminder" lead time in milliseconds;
                // date 1000000 with reminder 300000 fires at 700000. A missing "date" throws and
                // is logged below.
                long time = reminder.getLong("date") - reminder.optLong("reminder", 0);

                // A trigger time already in the past is not scheduled, but the reminder stays
                // stored.
                if (time > System.currentTimeMillis()) {

                    Log.d(TAG, "Scheduling alarm " + reminder.optString("title") + " @ " + new Date(time));

                    PendingIntent intent = getAlarmIntent(ctx, id, reminder);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time
                    // comes.
                    mgr.set(AlarmManager.RTC_WAKEUP, time, intent);
                }
            }
            catch (JSONException e) {

                Log.w(TAG, "Unable to schedule alarm for " + id, e);
            }
        }
    }


    // NOTIFICATIONS

    private static NotificationManager getNotificationManager(Context ctx) {

        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    private static void showNotification(Context ctx, Intent alarm) {

        String id = alarm.getStringExtra(EXTRA_NOTIFICATION_ID);
        String info = alarm.getStringExtra(EXTRA_NOTIFICATION_INFO);

        // The action set to the id keeps each reminder's content intent separate; SINGLE_TOP lets
        // a MainActivity already on top receive it instead of starting a second one.
        Intent intent = new Intent(ctx, MainActivity.class)
                .setAction(id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_NOTIFICATION_ID, id).putExtra(EXTRA_NOTIFICATION_INFO, info).putExtra(TOKEN, true);

        PendingIntent content = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        try {

            JSONObject reminder = new JSONObject(info);

            Notification note = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(reminder.getString("title"))
                    .setWhen(reminder.optLong("date"))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(content)
                    .build();

            getNotificationManager(ctx).notify(id, 0, note);

            // The fired reminder leaves the store, so later cancel and schedule passes no longer
            // see it.
            getSharedPreferences(ctx).edit().remove(id).commit();
        }
        catch (JSONException e) {

            Log.w(TAG, "Unable to create notification for " + id, e);
        }
    }


    private static void cancelAllNotifications(Context ctx) {

        getNotificationManager(ctx).cancelAll();
    }

}
