package com.calvinex.destressify;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher does, plays the WebView's part and prints what
 * the page was sent. Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity).load();
        page.post("device:hide_splash_screen", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Loaded " + activity.webView.getUrl() + "; splash "
            + (activity.fullScreenView.getChildAt(1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        for (String script : page.scripts()) {
            System.out.println("Page was sent: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
        }
    }
}
