/*
 * Drives MainActivity through the Page helper to check reminders, local notifications and
 * remote-notification registration under Robolectric. Each test posts bridge messages as the page
 * would, then inspects the shadowed AlarmManager and NotificationManager, the SharedPreferences
 * file named after DSReminders, and the replies sent back to the page through Page.last. A tap is
 * simulated by handing a notification's saved content intent to the running activity. Tests that
 * change the JVM-wide default time zone depend on the @After hook to put the captured zone back.
 */
package com.calvinex.destressify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.calvinex.destressify.services.DSReminders;
import com.calvinex.destressify.services.DSRemoteNotifications;
import com.calvinex.destressify.services.GcmIntentService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Captured when the test instance is built, before any test calls TimeZone.setDefault, so
     * restoreZone can undo the change; the default zone is global and would otherwise carry into
     * later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Page page;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences saved;
    private long now;

    @Before
    public void launch() throws Exception {
        // load() answers _init, so later posts carry the page's secret and are accepted by the
        // bridge.
        page = Page.launch(null).load();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder store holds one entry per pending reminder, keyed by its id, with the
        // reminder as a JSON string, as the time-zone test reads it back.
        saved = app.getSharedPreferences(DSReminders.class.getName(), 0);
        // Taken once per test; reminder dates are built from it so they fall in the future or in
        // the past as each case needs.
        now = System.currentTimeMillis();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test asserts.
        Page.idle();
    }

    /** The user taps the notification: its intent reaches the running MainActivity. */
    private void tap(Notification notification) {
        // getSavedIntent unwraps the PendingIntent, and newIntent hands it to the live activity as
        // a relaunch by the notification would.
        page.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Page.idle();
    }

    @Test
    public void remindersSetSchedulesFutureAlarmsAndClearCancelsEverything() throws Exception {
        // One hour ahead with a 900000 ms lead gives an alarm at date - 900000, 45 minutes from
        // now. r2, one second in the past, is saved but gets no alarm: two saved entries, one
        // alarm.
        long date = now + 3600000;
        page.post("reminders:set", "{\"r1\":{\"title\":\"Breathe\",\"date\":" + date + ",\"reminder\":900000},"
            + "\"r2\":{\"title\":\"Past\",\"date\":" + (now - 1000) + "}}");
        assertEquals(1, scheduled().size());
        assertEquals(date - 900000, scheduled().get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled().get(0).type);
        assertEquals(2, saved.getAll().size());

        // A new set replaces the old one and its alarms.
        page.post("reminders:set", "{\"r3\":{\"title\":\"Stretch\",\"date\":" + (date + 1000) + "}}");
        // r3 has no reminder field, so its alarm is set at its date itself, date + 1000, and r1's
        // alarm is gone.
        assertEquals(1, scheduled().size());
        assertEquals(date + 1000, scheduled().get(0).triggerAtTime);

        // A notification under an unrelated tag; clear must remove it as well for the count to
        // reach zero.
        notifications.notify("other", 0, new Notification());
        page.post("reminders:clear", "{}");
        assertTrue(scheduled().isEmpty());
        assertTrue(saved.getAll().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFiredAlarmNotifiesAndTheTapReachesThePage() throws Exception {
        page.post("reminders:set", "{\"r1\":{\"_id\":\"r1\",\"title\":\"Breathe\",\"date\":" + (now + 60000) + "}}");
        // Sending the alarm's PendingIntent fires it without moving the clock. The notification is
        // tagged with the reminder's _id and id 0, and the fired reminder is removed from storage.
        scheduled().get(0).operation.send();
        Page.idle();
        Notification notification = shadowOf(notifications).getNotification("r1", 0);
        assertEquals("Breathe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(saved.getAll().isEmpty());

        tap(notification);
        assertEquals("Breathe", page.last("reminders:notification").getString("title"));
        // Opening the notification also cancels it.
        assertNull(shadowOf(notifications).getNotification("r1", 0));
    }

    @Test
    public void aTimeZoneChangeKeepsTheLocalTimeAndBootReschedules() throws Exception {
        // Worked example: saved under GMT+1 with _offset 3600000, then moved to GMT-5 (offset
        // -18000000). The difference is 3600000 - (-18000000) = 21600000 ms, six hours, so the
        // same wall-clock time needs date + 6 h, and _offset becomes the new zone's offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        long date = now + 86400000;
        page.post("reminders:set", "{\"r1\":{\"title\":\"T\",\"date\":" + date + ",\"_offset\":3600000}}");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        JSONObject reminder = new JSONObject(saved.getString("r1", null));
        assertEquals(date + 6 * 3600000, reminder.getLong("date"));
        assertEquals(-5 * 3600000, reminder.getLong("_offset"));
        assertEquals(1, scheduled().size());
        assertEquals(date + 6 * 3600000, scheduled().get(0).triggerAtTime);

        // Removing the alarm, as a reboot does; BOOT_COMPLETED must re-arm it from the stored
        // entry at the already shifted date.
        alarms.cancel(scheduled().get(0).operation);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, scheduled().size());
        assertEquals(date + 6 * 3600000, scheduled().get(0).triggerAtTime);
    }

    @Test
    public void registerPostsTheTokenOnlyWithPlayServices() throws Exception {
        // With no Play Services package installed, registration shows an error dialog and no token
        // reaches the page.
        page.post("remote_notifications:register", "{}");
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertNull(page.last("remote_notifications:token"));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // The id in the token reply is the device's ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        page.post("remote_notifications:register", "{}");
        JSONObject token = page.last("remote_notifications:token");
        assertEquals("device-1", token.getString("id"));
        assertEquals("android", token.getString("platform"));
        assertTrue(token.getString("token").length() > 0);
        assertEquals(token.getString("token"), DSRemoteNotifications.getRemoteNotificationToken(app));

        // A token stored by another version of the app no longer counts.
        app.getSharedPreferences("destressify", 0).edit().putInt("app_version", 99).commit();
        // The saved app_version no longer matches the running app, so getRemoteNotificationToken
        // gives the empty string instead of the stored token.
        assertEquals("", DSRemoteNotifications.getRemoteNotificationToken(app));

        // The screen goes while registration runs: the token is still stored.
        page.postAndLeave("remote_notifications:register", "{}");
        // The destroyed activity cannot get the reply; only the stored token is checked.
        assertTrue(DSRemoteNotifications.getRemoteNotificationToken(app).length() > 0);
    }

    /**
     * Sends a message as GCM does: a RECEIVE broadcast scoped to this package, expected to start
     * GcmIntentService, which is then built and run synchronously on the started intent.
     */
    private Intent push(String messageType, String id) {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
            .putExtra("message_type", messageType).putExtra("id", id).putExtra("message_id", "m1")
            .putExtra("title", "Hello").putExtra("description", "Take a break").putExtra("html", "<p>Hi</p>"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return started;
    }

    @Test
    public void aPushMessageNotifiesAndTheTapReachesThePage() throws Exception {
        // message_type deleted_messages produces no notification.
        push("deleted_messages", "7");
        assertEquals(0, shadowOf(notifications).size());

        // A null message_type is an ordinary message; two ids give two notifications, each tagged
        // with its id.
        push(null, "7");
        push(null, "8");
        Notification notification = shadowOf(notifications).getNotification("7", 0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take a break", notification.extras.getString(Notification.EXTRA_TEXT));

        tap(notification);
        JSONObject message = page.last("remote_notifications:notification");
        assertNotNull(message);
        // The page gets the message extras without message_type; org.json escapes the slash in
        // </p> as <\/p>.
        assertEquals("{\"id\":\"7\",\"message_id\":\"m1\",\"title\":\"Hello\",\"description\":\"Take a break\",\"html\":\"<p>Hi<\\/p>\"}",
            message.toString());
        assertNull(shadowOf(notifications).getNotification("7", 0));

        // Each message's notification opens with its own message.
        tap(shadowOf(notifications).getNotification("8", 0));
        assertEquals("8", page.last("remote_notifications:notification").getString("id"));
    }
}
