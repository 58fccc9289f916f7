/*
 * Base fragment for native services. The hosting DSWebViewActivity calls its empty hooks, and name
 * serves as the fragment tag and the key in the map passed to _init, with version as the value.
 */
package com.calvinex.dswebview;

import android.app.Fragment;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public abstract class DSWebViewService extends Fragment {

    private final static String TAG = DSWebViewService.class.getSimpleName();

    public final String name;

    public final String version;

    public DSWebViewService(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public void onKeyDown(int keyCode, KeyEvent event) { }

    public void onNewIntent(Intent intent) { }

    public void onReset() { }

    public void onWebViewReady() { }

    public void onMessage(DSWebViewMessage message) { }

    public final void postMessage(DSWebViewMessage message) {
        // getActivity is null while detached, and then the message is dropped with a warning. The
        // cast requires a DSWebViewActivity host.
        DSWebViewActivity webviewActivity = (DSWebViewActivity)getActivity();
        if (webviewActivity != null) {
            webviewActivity.postMessage(message);
        } else {
            Log.w(TAG, "Web view activity is null.");
        }
    }
}
