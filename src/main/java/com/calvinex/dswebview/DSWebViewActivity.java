/*
 * Hosts a WebView and relays messages between page JavaScript and native service fragments. In
 * onCreate it inflates the layout, installs a DSWebViewClient, exposes a JavascriptInterface as
 * DSWebViewNative, lets subclasses fill settings and services, then attaches each service as a
 * fragment tagged with its name. After each page finishes loading, the client calls
 * loadJavascriptBridge, which runs the DSWebView.js asset and then calls DSWebView._init with a
 * per-instance secret, the settings and a name-to-version map. Page messages that carry the secret
 * go through the main-thread Handler to onMessage. Outgoing messages are queued until the first
 * "DSWebViewReady" message arrives.
 */
package com.calvinex.dswebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvinex.destressify.R;
import com.calvinex.destressify.util.KeyboardMonitor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DSWebViewActivity extends Activity {

    private final String TAG = DSWebViewActivity.class.getSimpleName();

    /**
     * Created in onCreate once the content view exists, and consulted only by executeJavascript on
     * pre-KitKat devices.
     */
    private KeyboardMonitor _keyboardMonitor = null;

    public ViewGroup fullScreenView;
    public WebView webView;

    /**
     * Subclasses fill this in onConfigureJavascriptBridge, and it is serialised as the second
     * argument of DSWebView._init.
     */
    public final JSONObject settings = new JSONObject();
    /**
     * After onCreate this holds the fragment instances actually attached, so callbacks reach
     * restored fragments rather than discarded new ones.
     */
    public List<DSWebViewService> services = new ArrayList<>();

    /**
     * Random for each activity instance and handed to the page in _init, and an incoming
     * postMessage must repeat it or it is dropped.
     */
    private final String _secret = UUID.randomUUID().toString();

    // Messages posted before the page reports ready; null once flushed.
    private List<DSWebViewMessage> _queue = new ArrayList<>(0);

    /**
     * The Handler is built while the activity is constructed, so it uses the main looper, and
     * bridge messages are moved off the WebView thread before onMessage and the services see them.
     */
    private final Handler _handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            onMessage((DSWebViewMessage)msg.obj);
            // Clearing obj lets the recycled Message drop its reference to the payload.
            msg.obj = null;
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain fullscreen_custom_content and dswebview, or webView is null and
        // the next line throws.
        View view = onCreateView();
        setContentView(view);
        _keyboardMonitor = new KeyboardMonitor(this, view);

        fullScreenView = (ViewGroup)findViewById(R.id.fullscreen_custom_content);

        this.webView = (WebView)findViewById(R.id.dswebview);
        // Installed before any load so page start and finish drive onReset and bridge injection.
        webView.setWebViewClient(onCreateWebViewClient());
        onConfigureWebView(webView);

        onConfigureJavascriptBridge(settings, services);

        // When the activity is recreated, the FragmentManager already holds restored services
        // under their names, so those replace the freshly built ones instead of being added a
        // second time.
        ArrayList<DSWebViewService> validServices = new ArrayList<>();
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        for (DSWebViewService service : services) {
            DSWebViewService loaded = (DSWebViewService)getFragmentManager().findFragmentByTag(service.name);
            if (loaded != null) {
                validServices.add(loaded);
            } else {
                validServices.add(service);
                tx.add(service, service.name);
            }
        }
        services = validServices;
        // The commit is asynchronous, so a service may not yet be added when early callbacks
        // arrive, which onWebViewReady logs.
        tx.commit();
    }

    protected View onCreateView() {
        return getLayoutInflater().inflate(R.layout.activity_dswebview, null);
    }

    protected DSWebViewClient onCreateWebViewClient() {

        return new DSWebViewClient(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void onConfigureWebView(WebView webView) {

        webView.addJavascriptInterface(new JavascriptInterface(), "DSWebViewNative");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    /**
     * Hook for subclasses to add settings and services before they are attached, and by default it
     * adds nothing.
     */
    protected void onConfigureJavascriptBridge(JSONObject settings, List<DSWebViewService> services) { }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Services see every key press, but their handling cannot consume it, because the default
        // activity handling always follows.
        for (DSWebViewService service : services) {
            service.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent for services that read it.
        setIntent(intent);
        for (DSWebViewService service : services) {
            service.onNewIntent(intent);
        }
    }

    /**
     * Called by DSWebViewClient each time a page starts loading.
     */
    protected void onReset() {
        Log.d(TAG, "onReset");
        for (DSWebViewService service : services) {
            service.onReset();
        }
    }

    protected void onWebViewReady() {
        Log.d(TAG, "onWebViewReady");
        for (DSWebViewService service : services) {
            if (service.isAdded()) {
                service.onWebViewReady();
            } else {
                Log.e(TAG, "Calling onWebViewReady while we are unattached to the activity.");
            }
        }
        // _queue is set to null before the replay, so postMessage inside the loop runs JavaScript
        // directly instead of re-queueing. Later ready messages find it null and only notify
        // services.
        if (_queue != null) {
            List<DSWebViewMessage> queue = _queue;
            _queue = null;
            for (DSWebViewMessage message : queue) {
                postMessage(message);
            }
        }
    }

    protected void onMessage(DSWebViewMessage message) {
        if (message.type.equals("DSWebViewReady")) {
            onWebViewReady();
        }
        else {
            for (DSWebViewService service : services) {
                service.onMessage(message);
            }
        }
    }

    public void postMessage(DSWebViewMessage message) {
        if (_queue != null) {
            _queue.add(message);
        } else {
            // For example, type "ping" with data {"a":1} becomes DSWebView.onMessage('ping',
            // {"a":1}), with the JSON inserted as an object literal.
            String js = String.format(Locale.US, "DSWebView.onMessage('%s', %s)", message.type, message.data);
            executeJavascript(js);
        }
    }

    /**
     * Called by DSWebViewClient once per page load. The asset is read one char at a time with the
     * default charset, and after an IOException whatever text was read so far is still executed.
     */
    void loadJavascriptBridge() {
        StringWriter buffer = new StringWriter();
        try {
            Reader reader = new InputStreamReader(getAssets().open("DSWebView.js"));
            try {
                while (true) {
                    int c = reader.read();
                    if (c == -1) {
                        break;
                    }
                    buffer.write(c);
                }
            } finally {
                reader.close();
            }
        }
        catch (IOException e) {
            Log.wtf(TAG, e);
        }
        executeJavascript(buffer.toString());

        JSONObject serviceMap = new JSONObject();
        for (DSWebViewService service : services) {
            try {
                // A later service with the same name overwrites the earlier version in the map.
                serviceMap.put(service.name, service.version);
            } catch (JSONException e) {
                Log.wtf(TAG, e);
            }
        }

        // For example, DSWebView._init('<secret>',{},{"camera":"1.0"}).
        String js = String.format(Locale.US, "DSWebView._init('%s',%s,%s)", _secret, settings, serviceMap);
        executeJavascript(js);
    }

    @SuppressLint("NewApi")
    private void executeJavascript(final String js) {

        // evaluateJavascript exists only from KitKat, so older devices use a javascript: URL, and
        // while the keyboard is open the script is dropped, not retried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (_keyboardMonitor.isVisible()) {
                Log.w(TAG, "Unable to execute javascript as Version < KITKAT and keyboard is open.");
                return;
            }
            webView.loadUrl("javascript:" + js);
        } else {
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Its methods are invoked by the WebView on a background thread, which is why work is handed
     * to _handler.
     */
    private class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void postMessage(String secret, String type, String data) {
            if (!_secret.equals(secret)) {
                Log.w(TAG, "Secret does not match, message ignored.");
                return;
            }
            try {
                // parse throws JSONException on malformed data, and that message is logged and
                // discarded.
                Message msg = _handler.obtainMessage(0, DSWebViewMessage.parse(type, data));
                if (!_handler.sendMessage(msg)) {
                    Log.wtf(TAG, "Unable to send message: " + type);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Unable to parse message: " + type, e);
            }
        }
    }
}
