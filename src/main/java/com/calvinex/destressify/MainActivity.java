/*
 * Loads the bundled start page into the web view and registers eleven native services with the
 * page's bridge in onConfigureJavascriptBridge. A network monitor is started in onCreate and
 * stopped in onDestroy, so connectivity changes reach the page only while this activity lives. The
 * back key is left to the page. The public splash and spinner methods build their views on first
 * use and reuse them on later calls.
 */
package com.calvinex.destressify;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvinex.destressify.services.DSAnalytics;
import com.calvinex.destressify.services.DSContacts;
import com.calvinex.destressify.services.DSDateTimePicker;
import com.calvinex.destressify.services.DSDevice;
import com.calvinex.destressify.services.DSDialog;
import com.calvinex.destressify.services.DSMediaPicker;
import com.calvinex.destressify.services.DSMediaPlayer;
import com.calvinex.destressify.services.DSMediaStore;
import com.calvinex.destressify.services.DSPartner;
import com.calvinex.destressify.services.DSReminders;
import com.calvinex.destressify.services.DSRemoteNotifications;
import com.calvinex.destressify.util.NetworkMonitor;
import com.calvinex.dswebview.DSWebViewActivity;
import com.calvinex.dswebview.DSWebViewService;

import java.util.List;

import org.json.JSONObject;

/**
 * The launcher activity: shows the start page and gives it the app's native services.
 */
public class MainActivity extends DSWebViewActivity {

    /**
     * Bundled asset page; the tests compare the web view's last loaded url with this value.
     */
    public static final String START_PAGE = "file:///android_asset/index.html";

    /**
     * Built with the activity, so onCreate starts the same instance that onDestroy stops.
     */
    private final NetworkMonitor _networkMonitor = new NetworkMonitor();
    private ImageView _splash = null;
    private ProgressDialog _progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports device:online and device:offline while the activity lives.
        _networkMonitor.startNotifier(this);
        webView.loadUrl(START_PAGE);
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy, mirroring the start in onCreate, so the notifier tied to
        // this activity ends before the base class tears down.
        _networkMonitor.stopNotifier(this);
        super.onDestroy();
    }

    @Override
    protected void onConfigureJavascriptBridge(JSONObject settings, List<DSWebViewService> services) {
        // The bridge receives one entry per add; the tests expect exactly 11 service entries,
        // among them mediastore and remote_notifications.
        services.add(new DSAnalytics());
        services.add(new DSContacts());
        services.add(new DSDateTimePicker());
        services.add(new DSDevice());
        services.add(new DSDialog());
        services.add(new DSMediaPicker());
        services.add(new DSMediaPlayer());
        services.add(new DSMediaStore());
        services.add(new DSPartner());
        services.add(new DSReminders());
        services.add(new DSRemoteNotifications());
    }

    /**
     * Back belongs to the page: DSDevice posts device:backbutton, and the page leaves with
     * device:exit.
     */
    @Override
    public void onBackPressed() { }

    /**
     * Covers the web view until the page sends device:hide_splash_screen.
     */
    public void showSplash() {
        // Built once, so later calls only make the same view visible again and no second cover is
        // stacked.
        if (_splash == null) {
            _splash = new ImageView(this);
            _splash.setImageResource(R.drawable.ic_launcher);
            _splash.setBackgroundColor(Color.WHITE);
            // Appended to fullScreenView and sized to fill it, so it sits above the existing
            // child; the tests find it at child index 1.
            fullScreenView.addView(_splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        _splash.setVisibility(View.VISIBLE);
    }

    public void hideSplash() {
        // Before showSplash has run there is no view, and hiding does nothing.
        if (_splash != null) {
            _splash.setVisibility(View.GONE);
        }
    }

    /**
     * The device:busy spinner, built on first use.
     */
    public ProgressDialog getProgressDialog() {
        // Not cancelable, so the back key cannot dismiss it; it stays up until code hides it.
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setCancelable(false);
            _progressDialog.setMessage(getString(R.string.loading));
        }
        return _progressDialog;
    }
}
