/*
 * Checks the bridge messages that open pickers, dialogs, child windows and the video player, each
 * time posting as the page and checking both the Android UI that appears and the reply the page
 * receives. HostProvider registers fixed rows under a system provider authority, so contacts and
 * media lookups return known data. Dialog buttons are clicked and the main looper idled so
 * listeners post their replies before assertions run. Started activities are read from the
 * activity's shadow and, for child windows and the video player, built with Robolectric to follow
 * the flow into them.
 */
package com.calvinex.destressify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.calvinex.destressify.util.PickerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickersAndDialogsTest {

    /** One of the device's own providers: every query gets these rows. */
    public static class HostProvider extends ContentProvider {
        /**
         * Returned as is from every query, whatever the uri, projection, selection or order, so
         * any grouping or filtering must happen in the code under test.
         */
        private final MatrixCursor rows;
        /**
         * Reported by getType for any uri; null leaves the MIME type unknown.
         */
        private final String type;
        /**
         * Read by tests after the code under test calls the provider; stays null until call()
         * runs.
         */
        String scanned;

        /**
         * Building one is enough: it attaches itself to the application context with the given
         * authority and registers with ShadowContentResolver, so lookups on that authority reach
         * it.
         */
        HostProvider(String authority, String type, String[] columns, Object[]... rows) {
            this.rows = new MatrixCursor(columns);
            for (Object[] row : rows) this.rows.addRow(row);
            this.type = type;
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(authority, this);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The media scanner: the platform hands it a file that a camera is to write.
            scanned = arg;
            // Whatever the method, the reply holds one fixed content uri under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Page page;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        // load() finishes the handshake so posts carry the accepted secret.
        page = Page.launch(null).load();
        activity = page.activity;
    }

    /**
     * performClick runs the dialog's listener; idling then lets the reply it sends reach the
     * page's script list.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Page.idle();
    }

    /**
     * The date and time pickers are DialogFragments tagged DSDateTimePicker; the cast fails with
     * ClassCastException if the wrong kind of picker opened.
     */
    private <T> T pickerDialog(Class<T> type) {
        return type.cast(((DialogFragment)activity.getFragmentManager().findFragmentByTag("DSDateTimePicker")).getDialog());
    }

    @Test
    public void contactsListGivesOneEntryPerContactWithAllItsAddresses() throws Exception {
        // Three email rows for two contacts: Ann twice with different addresses, only her first
        // row with a photo. The reply merges by CONTACT_ID in first-seen order, so Ann comes first
        // with both addresses and the photo from her first row, and Bob, with a null photo, has no
        // photo key at all.
        new HostProvider("com.android.contacts", null,
            new String[] { Email.CONTACT_ID, Email.DISPLAY_NAME, Email.PHOTO_THUMBNAIL_URI, Email.DATA },
            new Object[] { 1, "Ann", "content://photos/1", "ann@home" },
            new Object[] { 2, "Bob", null, "bob@work" },
            new Object[] { 1, "Ann", null, "ann@work" });
        page.post("contacts:list", "{}");
        JSONArray contacts = page.last("contacts:list").getJSONArray("contacts");
        assertEquals(2, contacts.length());
        JSONObject ann = contacts.getJSONObject(0);
        assertEquals("Ann", ann.getString("name"));
        assertEquals("content://photos/1", ann.getString("photo"));
        assertEquals("[\"ann@home\",\"ann@work\"]", ann.getJSONArray("email").toString());
        assertFalse(contacts.getJSONObject(1).has("photo"));
    }

    @Test
    public void datePickerOpensOnTheValueOrTodayAndPostsThePickedDate() throws Exception {
        // The value uses the yyyyMMdd'T'HHmmss form; DatePicker months are zero-based, so March
        // shows as 2.
        page.post("datetimepicker:selectDate", "{\"value\":\"20270305T093000\"}");
        DatePickerDialog date = pickerDialog(DatePickerDialog.class);
        assertEquals(2027, date.getDatePicker().getYear());
        assertEquals(2, date.getDatePicker().getMonth());
        assertEquals(5, date.getDatePicker().getDayOfMonth());
        // Month 6 is July here; the reply drops the time part and writes a one-based month:
        // 20270714.
        date.updateDate(2027, 6, 14);
        click(date, DialogInterface.BUTTON_POSITIVE);
        assertEquals("20270714", page.last("datetimepicker:selectDate").getString("value"));

        // With no value the picker opens on today; only year and day of month are compared.
        page.post("datetimepicker:selectDate", "{}");
        Time now = new Time();
        now.setToNow();
        date = pickerDialog(DatePickerDialog.class);
        assertEquals(now.year, date.getDatePicker().getYear());
        assertEquals(now.monthDay, date.getDatePicker().getDayOfMonth());
    }

    @Test
    public void theFallbackPickerKeepsItsTimeWhenTheScreenTurns() throws Exception {
        // Time.parse reads 09:30 on 5 March 2027.
        Time time = new Time();
        time.parse("20270305T093000");
        new PickerFragment().setStyle(PickerFragment.TIME).setTime(time).show(activity.getFragmentManager(), "picker");
        Page.idle();
        // recreate destroys and rebuilds the activity; the dialog rebuilt by the restored fragment
        // must still show 09:30.
        page.controller.recreate();
        // The rebuilt activity has its own fragment manager, so the fragment is found through the
        // controller's current activity, not the old field.
        PickerFragment picker = (PickerFragment)page.controller.get().getFragmentManager().findFragmentByTag("picker");
        TimePickerDialog dialog = (TimePickerDialog)picker.getDialog();
        assertEquals(9, shadowOf(dialog).getHourOfDay());
        assertEquals(30, shadowOf(dialog).getMinute());
    }

    @Test
    public void timePickerOpensOnTheValueOrNowAndPostsThePickedTime() throws Exception {
        page.post("datetimepicker:selectTime", "{\"value\":\"20270305T093000\"}");
        TimePickerDialog time = pickerDialog(TimePickerDialog.class);
        assertEquals(9, shadowOf(time).getHourOfDay());
        assertEquals(30, shadowOf(time).getMinute());
        // The reply keeps the date from the value and replaces the time: 20270305 with 17:45:00
        // gives 20270305T174500.
        time.updateTime(17, 45);
        click(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("20270305T174500", page.last("datetimepicker:selectTime").getString("value"));

        // With no value the picker starts at the current time; comparing only through the hour
        // lets the minutes differ between the dialog and this check.
        page.post("datetimepicker:selectTime", "{}");
        time = pickerDialog(TimePickerDialog.class);
        click(time, DialogInterface.BUTTON_POSITIVE);
        Time now = new Time();
        now.setToNow();
        assertTrue(page.last("datetimepicker:selectTime").getString("value").startsWith(now.format("%Y%m%dT%H")));
    }

    @Test
    public void alertAndConfirmPostTheMessageBackWithTheAnswer() throws Exception {
        // An alert is titled with the app name when no title is given; the reply comes only after
        // the button is pressed and echoes the message.
        page.post("dialog:alert", "{\"message\":\"Hello\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DeStressify", shadowOf(alert).getTitle().toString());
        assertEquals("Hello", shadowOf(alert).getMessage().toString());
        assertNull(page.last("dialog:alert"));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hello", page.last("dialog:alert").getString("message"));

        // Positive answers true and negative answers false, even with no fields in the request.
        page.post("dialog:confirm", "{\"title\":\"Sure?\"}");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getTitle().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.last("dialog:confirm").getBoolean("result"));
        page.post("dialog:confirm", "{}");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(page.last("dialog:confirm").getBoolean("result"));
    }

    /**
     * Opens a child window under the given id and follows it into ChildWindowActivity, returning a
     * Page on the child so a test can post as the child's page.
     */
    private Page openWindow(String id) throws Exception {
        page.post("dialog:window", "{\"window_id\":\"" + id + "\",\"url\":\"help/child.html\",\"title\":\"Help\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Resolved against the start page, file:///android_asset/index.html.
        assertEquals("file:/android_asset/help/child.html", intent.getStringExtra("url"));
        ChildWindowActivity child = Robolectric.buildActivity(ChildWindowActivity.class, intent).setup().get();
        assertEquals("Help", child.getTitle().toString());
        assertEquals("file:/android_asset/help/child.html", shadowOf(child.webView).getLastLoadedUrl());
        // This Page's controller stays null, so helpers that use it, such as postAndLeave, apply
        // only to the main page.
        return new Page(child).load();
    }

    @Test
    public void childWindowsTalkToTheOpenerAndReportTheirCloseOnce() throws Exception {
        Page child = openWindow("w1");
        // The opener receives the child's data as dialog:window_message with window_id added.
        child.post("message", "{\"mood\":\"calm\"}");
        JSONObject message = page.last("dialog:window_message");
        assertEquals("calm", message.getString("mood"));
        assertEquals("w1", message.getString("window_id"));
        // close finishes the child; the extra finish and idle then check that the close is still
        // reported only once.
        child.post("close", "{}");
        assertTrue(child.activity.isFinishing());
        child.activity.finish();
        Page.idle();
        assertEquals(1, page.received("dialog:window_close").size());
        assertEquals("w1", page.last("dialog:window_close").getString("window_id"));

        Page other = openWindow("w2");
        // Pressing and releasing back closes w2 and reports a second close, with its own id.
        other.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Page.idle();
        assertTrue(other.activity.isFinishing());
        assertEquals("w2", page.last("dialog:window_close").getString("window_id"));
        assertEquals(2, page.received("dialog:window_close").size());

        // A Play Store https link opens as ACTION_VIEW on the market: uri with the same query, not
        // as a child window.
        page.post("dialog:window", "{\"url\":\"https://play.google.com/store/apps/details?id=x.y\"}");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x.y", store.getDataString());

        page.post("dialog:window", "{\"url\":\"my help.html\"}");
        // The space is percent-encoded while resolving against the start page.
        assertEquals("file:/android_asset/my%20help.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void mediaPickerPostsThePickedMediaOrTheCallbackAlone() throws Exception {
        // No media kind asked for: the reply comes at once with only the callback id.
        page.post("mediapicker:show", "{\"$$callback\":\"c0\"}");
        assertEquals("{\"$$callback\":\"c0\"}", page.last("mediapicker:show").toString());

        // One option: the gallery opens at once.
        new HostProvider("media", "image/jpeg", new String[] { MediaStore.MediaColumns.DATA }, new Object[] { "/sdcard/DCIM/pic.jpg" });
        page.post("mediapicker:show", "{\"image\":true,\"$$callback\":\"c1\"}");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The result uri's authority is media, so the lookup reaches the provider above; name is
        // the last path segment of its DATA value, type comes from getType.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        JSONObject picked = page.last("mediapicker:show");
        assertEquals("pic.jpg", picked.getString("name"));
        assertEquals("image/jpeg", picked.getString("type"));
        assertEquals("/sdcard/DCIM/pic.jpg", picked.getString("url"));
        assertEquals("c1", picked.getString("$$callback"));

        // Several options: a menu; a cancelled pick posts the callback alone.
        page.post("mediapicker:show", "{\"audio\":true,\"video\":true,\"$$callback\":\"c2\"}");
        // Audio and video give two choose entries in this order; item 1 picks the video.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] { "Choose a sound", "Choose a video" }, menu.getItems());
        menu.clickOnItem(1);
        ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.intent.getData());
        // A cancelled result with no data still answers, with the callback id alone.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"$$callback\":\"c2\"}", page.last("mediapicker:show").toString());

        // The menu dismissed without a pick: the callback alone too.
        page.post("mediapicker:show", "{\"audio\":true,\"video\":true,\"$$callback\":\"c4\"}");
        // cancel() dismisses the menu without a choice, which also answers with the callback
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Page.idle();
        assertEquals("{\"$$callback\":\"c4\"}", page.last("mediapicker:show").toString());
    }

    @Test
    public void mediaPickerCapturesWithTheCamera() throws Exception {
        // With a camera registered, capture entries come first in the menu, then choose entries.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // No rows and no type; it only records the path passed to its call() method.
        HostProvider media = new HostProvider("media", null, new String[0]);
        page.post("mediapicker:show", "{\"image\":true,\"video\":true,\"$$callback\":\"c3\"}");
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] { "Take a photo", "Record a video", "Choose a photo", "Choose a video" }, menu.getItems());
        menu.clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The path chosen for the photo lies in the app's external files directory and is named
        // IMG_ with eight digits, an underscore and six digits.
        File photo = new File(media.scanned);
        assertEquals(activity.getExternalFilesDir(null), photo.getParentFile());
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        // The camera app's part: it writes the photo there.
        OutputStream out = new FileOutputStream(photo);
        // An 8 by 8 JPEG written to the chosen path, as a camera app would.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The camera returns no data intent, so the reply is built from the path chosen earlier:
        // its file name and its file: uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject picked = page.last("mediapicker:show");
        assertEquals(photo.getName(), picked.getString("name"));
        assertEquals(Uri.fromFile(photo).toString(), picked.getString("url"));
        assertEquals("c3", picked.getString("$$callback"));
    }

    @Test
    public void mediaPlayerPlaysTheVideoFullScreenFromTheTimecode() throws Exception {
        // timecode is in seconds: 90 becomes a seek to 90000 ms.
        page.post("mediaplayer:play", "{\"url\":\"http://127.0.0.1/calm.mp4\",\"timecode\":90}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The VideoView is the first child of the activity's content view.
        VideoView video = (VideoView)((ViewGroup)player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/calm.mp4", shadowOf(video).getVideoURIString());
        assertEquals(90000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // A progress dialog shows while the video loads; onPrepared dismisses it.
        ProgressDialog spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(spinner.isShowing());

        // A video that can't be played takes the spinner away too.
        player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        video = (VideoView)((ViewGroup)player.findViewById(android.R.id.content)).getChildAt(0);
        spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(spinner.isShowing());
    }
}
