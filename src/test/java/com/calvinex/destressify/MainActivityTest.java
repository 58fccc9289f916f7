/*
 * Robolectric tests that drive MainActivity through the Page helper, which posts bridge messages
 * as the page would and records what the activity sends back. Each test starts from a fresh launch
 * in the @Before method and usually calls page.load to finish the bridge handshake. It then posts
 * messages or fires Android callbacks. It checks either the messages the page received or the
 * visible effect on the window flags, views, dialog or analytics log.
 */
package com.calvinex.destressify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Page page;
    private MainActivity activity;

    @Before
    public void launch() {
        page = Page.launch(null);
        activity = (MainActivity)page.activity;
    }

    private boolean screenKeptOn() {
        // Reads the keep-screen-on bit from the window flags; the tests below expect
        // device:aquire_screen_lock to set it and device:release_screen_lock to clear it.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startShowsSplashInjectsBridgeAndDeliversQueuedMessagesOnReady() throws Exception {
        // Child 1 of fullScreenView is the splash, visible straight after launch and before any
        // page message.
        View splash = activity.fullScreenView.getChildAt(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(MainActivity.START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());

        page.load();
        // The first script sent on load carries the bridge definition, var DSWebView.
        assertTrue(page.scripts().get(0).contains("var DSWebView"));
        assertEquals("content://com.calvinex.destressify.mediastore", page.settings.getString("mediastore:url"));
        // One entry per service registered in onConfigureJavascriptBridge, each name mapped to a
        // version string.
        assertEquals(11, page.services.length());
        assertEquals("1.1", page.services.getString("mediastore"));
        assertEquals("1.0", page.services.getString("remote_notifications"));
        // Posted before the page was ready, delivered on DSWebViewReady.
        assertEquals("portrait", page.last("device:orientation").getString("value"));
        assertTrue(page.last("mediastore:index").has("partners/DESTRESSIFY/partner.json"));

        // The data is the literal undefined rather than a JSON object, and the splash still hides.
        page.post("device:hide_splash_screen", "undefined");
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void messagesWithAWrongSecretOrDataThatDoesNotParseAreDropped() throws Exception {
        page.load();
        // A post with a secret other than the page's and one whose data doesn't parse are both
        // dropped, so the flag stays clear; the null-data post after them shows that the same
        // message does act when it is delivered.
        page.postWith("not-the-secret", "device:aquire_screen_lock", "{}");
        page.post("device:aquire_screen_lock", "{not json");
        assertFalse(screenKeptOn());
        page.post("device:aquire_screen_lock", null);
        assertTrue(screenKeptOn());
    }

    @Test
    public void deviceEventsReachThePage() throws Exception {
        page.load();
        // One pause but two resumes: the launch's own resume, delivered once the page was ready,
        // plus this resume call.
        page.controller.pause();
        page.controller.resume();
        assertEquals(1, page.received("device:pause").size());
        assertEquals(2, page.received("device:resume").size());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.controller.configurationChange(landscape);
        assertEquals("landscape", page.last("device:orientation").getString("value"));

        // TRIM_MEMORY_BACKGROUND sends no warning while TRIM_MEMORY_MODERATE sends one, so the
        // cutoff lies between those two levels.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertTrue(page.received("device:memory_warning").isEmpty());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(1, page.received("device:memory_warning").size());

        // Each key goes down and then up; back and menu each give one message, A gives none, and
        // back leaves the activity running because onBackPressed is empty.
        for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_A }) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(1, page.received("device:backbutton").size());
        assertEquals(1, page.received("device:menubutton").size());
        assertFalse(activity.isFinishing());

        // The keyboard takes the bottom of the window: the content is laid out shorter than the root.
        View content = activity.findViewById(R.id.fullscreen_custom_content);
        View root = content.getRootView();
        // Laid out 300 pixels short of the root and then at full height; after idling, the two
        // layout passes yield exactly one keyboard_show and one keyboard_hide.
        content.layout(0, 0, root.getWidth(), root.getHeight() - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        content.layout(0, 0, root.getWidth(), root.getHeight());
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        Page.idle();
        assertEquals(1, page.received("device:keyboard_show").size());
        assertEquals(1, page.received("device:keyboard_hide").size());

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network and then none, each announced by a CONNECTIVITY_ACTION
        // broadcast, which the monitor started in onCreate turns into one device:online and one
        // device:offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Page.idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Page.idle();
        assertEquals(1, page.received("device:online").size());
        assertEquals(1, page.received("device:offline").size());
    }

    @Test
    public void deviceRequestsWork() throws Exception {
        page.load();
        // Fetched before device:busy; getProgressDialog returns the dialog it built on first use,
        // so this is the instance the message shows and hides.
        ProgressDialog spinner = activity.getProgressDialog();
        page.post("device:busy", "{\"visible\":true}");
        page.post("device:busy_message", "{\"message\":\"Saving\"}");
        assertTrue(spinner.isShowing());
        assertEquals("Saving", shadowOf(spinner).getMessage().toString());
        // device:busy without visible:true hides the spinner.
        page.post("device:busy", "{}");
        assertFalse(spinner.isShowing());

        page.post("device:aquire_screen_lock", "{}");
        assertTrue(screenKeptOn());
        page.post("device:release_screen_lock", "{}");
        assertFalse(screenKeptOn());

        // device:exit moves the task to the back instead of finishing the activity.
        page.post("device:exit", "{}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void analyticsMessagesReachTheTrackerAsHits() throws Exception {
        page.load();
        // session_start gives no hit of its own; its userid shows as cid on the first hit.
        // page_view gives two hits, an appview and a page_load timing with load_time 120 as utt.
        // So six posts give six hits.
        page.post("analytics:session_start", "{\"userid\":\"u1\"}");
        page.post("analytics:page_view", "{\"name\":\"home\",\"load_time\":120}");
        page.post("analytics:event", "{\"category\":\"c\",\"action\":\"a\",\"label\":\"l\",\"value\":5}");
        page.post("analytics:timing", "{\"category\":\"audio\",\"name\":\"n\",\"label\":\"l\",\"value\":7}");
        page.post("analytics:social", "{\"network\":\"nw\",\"action\":\"like\",\"target\":\"t\"}");
        page.post("analytics:exception", "{\"description\":\"boom\",\"isFatal\":true}");

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        assertEquals(6, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&cd=home") && hits.get(0).contains("&t=appview") && hits.get(0).contains("&cid=u1"));
        assertTrue(hits.get(1), hits.get(1).contains("&t=timing") && hits.get(1).contains("&utc=page_load") && hits.get(1).contains("&utt=120"));
        // Several expected fragments contain ", &" separators, so these checks depend on the exact
        // field order in the logged hit text.
        assertTrue(hits.get(2), hits.get(2).contains("&ec=c, &el=l, &ev=5") && hits.get(2).contains("&ea=a"));
        assertTrue(hits.get(3), hits.get(3).contains("&utc=audio") && hits.get(3).contains("&utl=l, &utt=7, &utv=n"));
        assertTrue(hits.get(4), hits.get(4).contains("&sa=like") && hits.get(4).contains("&sn=nw, &st=t"));
        assertTrue(hits.get(5), hits.get(5).contains("&exd=boom, &exf=1"));
    }
}
