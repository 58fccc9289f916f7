/*
 * Starts a full-screen video player when the web view sends a "mediaplayer:play" message. The
 * message's URL becomes the intent data and its timecode is passed as an extra; every other
 * message type is left to the base class.
 */
package com.calvinex.destressify.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvinex.destressify.VideoPlayerActivity;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

public class DSMediaPlayer extends DSWebViewService {
    private final String TAG = DSMediaPlayer.class.getSimpleName();

    public DSMediaPlayer() {
        super("mediaplayer", "1.0");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onMessage(DSWebViewMessage message) {
        super.onMessage(message);
        if (message.isType("mediaplayer:play")) {
            onMediaPlay(message);
        }
    }

    /**
     * A missing "url" becomes an empty string and a missing or non-numeric "timecode" becomes 0,
     * so the player is launched either way.
     */
    private void onMediaPlay(DSWebViewMessage message) {
        Uri uri = Uri.parse(message.data.optString("url"));
        int timecode = message.data.optInt("timecode");
        Intent vpIntent = new Intent(getActivity(), VideoPlayerActivity.class)
                .setData(uri).putExtra("timecode", timecode);
        startActivity(vpIntent);
    }
}
