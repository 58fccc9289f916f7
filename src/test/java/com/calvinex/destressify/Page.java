package com.calvinex.destressify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.calvinex.dswebview.DSWebViewActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the page's side of the bridge in a WebView that runs no JavaScript. */
public class Page {

    private static final Pattern INIT = Pattern.compile("DSWebView\\._init\\('([^']*)',(.*),(\\{.*\\})\\)", Pattern.DOTALL);
    private static final Pattern MESSAGE = Pattern.compile("DSWebView\\.onMessage\\('([^']*)', (.*)\\)", Pattern.DOTALL);

    public final DSWebViewActivity activity;
    public String secret;
    public JSONObject settings;
    public JSONObject services;

    public ActivityController<MainActivity> controller;

    public Page(DSWebViewActivity activity) {
        this.activity = activity;
    }

    /** Starts MainActivity with this intent (null: as the launcher does); AsyncTasks run at once. */
    public static Page launch(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Page page = new Page(controller.get());
        page.controller = controller;
        return page;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public List<String> scripts() {
        return ((PageShadow)Shadow.extract(activity.webView)).scripts;
    }

    /** The page finished loading: the bridge is injected and the page answers _init with DSWebViewReady. */
    public Page load() throws Exception {
        WebView webView = activity.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        Matcher init = INIT.matcher(scripts().get(scripts().size() - 1));
        if (!init.matches()) throw new AssertionError("no _init: " + scripts());
        secret = init.group(1);
        settings = new JSONObject(init.group(2));
        services = new JSONObject(init.group(3));
        post("DSWebViewReady", null);
        return this;
    }

    /** DSWebViewNative.postMessage as the page calls it, with this page's secret. */
    public void post(String type, String data) throws Exception {
        postWith(secret, type, data);
    }

    /** Posts as the page does, then the screen goes before the work it started in the background runs. */
    public void postAndLeave(String type, String data) throws Exception {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        post(type, data);
        controller.pause().stop().destroy();
        for (Runnable task : background) task.run();
        idle();
    }

    public void postWith(String secret, String type, String data) throws Exception {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("DSWebViewNative");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class, String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, secret, type, data);
        idle();
    }

    /** The data of each message of this type that reached the page, oldest first. */
    public List<JSONObject> received(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts()) {
            Matcher message = MESSAGE.matcher(script);
            if (message.matches() && message.group(1).equals(type)) {
                found.add(new JSONObject(message.group(2)));
            }
        }
        return found;
    }

    /** The last message of this type that reached the page, or null. */
    public JSONObject last(String type) throws Exception {
        List<JSONObject> found = received(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
