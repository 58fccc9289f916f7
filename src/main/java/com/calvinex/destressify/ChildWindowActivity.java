package com.calvinex.destressify;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.calvinex.dswebview.DSWebViewActivity;
import com.calvinex.dswebview.DSWebViewMessage;

/**
 * The window that DSDialog opens for "dialog:window": it shows the url under the title, and every
 * message its page posts goes to the opener as the local broadcast "child_message".
 */
public class ChildWindowActivity extends DSWebViewActivity {

    private boolean _closed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onMessage(DSWebViewMessage message) {
        if (message.isType("DSWebViewReady")) {
            super.onMessage(message);
        } else if (!_closed) {
            // A "close" from the page closes the window; nothing is sent after it.
            _closed = message.isType("close");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("child_message")
                .putExtra("window_id", getIntent().getStringExtra("window_id"))
                .putExtra("child_message_type", message.type)
                .putExtra("child_message_data", message.data.toString()));
            if (_closed) {
                super.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * However the window closes, the opener hears one "close".
     */
    @Override
    public void finish() {
        onMessage(new DSWebViewMessage("close"));
    }
}
