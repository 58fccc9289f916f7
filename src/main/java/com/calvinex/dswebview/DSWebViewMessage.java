/*
 * A message exchanged with the page, made of a type string and a JSON payload, used for both
 * incoming and outgoing traffic. parse turns bridge strings into messages, and toString renders
 * one as a JSON object.
 */
package com.calvinex.dswebview;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DSWebViewMessage {

    public final String type;

    public final JSONObject data;

    private static final String TAG = DSWebViewMessage.class.getName();

    public DSWebViewMessage(String type) {
        this(type, new JSONObject());
    }

    public DSWebViewMessage(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DSWebViewMessage && equals((DSWebViewMessage)o);
    }

    public boolean equals(DSWebViewMessage rhs) {
        return type.equals(rhs.type)
            && data.equals(rhs.data);
    }

    @Override
    public int hashCode() {
        // Hashing only the type stays consistent with equals, because equal messages share a type.
        return type.hashCode();
    }

    public boolean isType(String type) {
        return this.type.equals(type);
    }

    /**
     * For example, parse("tap", "undefined") or parse("tap", null) gives an empty object as data,
     * and malformed JSON throws JSONException.
     */
    public static DSWebViewMessage parse(String type, String data)
        throws JSONException {

        return (data == null || data.equals("undefined"))
            ? new DSWebViewMessage(type)
            : new DSWebViewMessage(type, new JSONObject(data));
    }

    @Override
    public String toString() {
        // For example, type "tap" with empty data renders as {"type":"tap","data":{}}.
        JSONObject json = new JSONObject();
        try {
            json
                .put("type", type)
                .put("data", data);
        } catch (JSONException e) {
            Log.wtf(TAG, e);
        }
        return json.toString();
    }
}
