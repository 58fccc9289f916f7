/*
 * Gives the web view native alert and confirm dialogs and child windows. Alert and confirm
 * requests are answered by posting the same message back once a button is pressed; confirm adds a
 * boolean result. A window request either hands Play Store links to the store app or opens
 * ChildWindowActivity on a URL resolved against the current page. Messages that child windows
 * broadcast locally are relayed to the page, tagged with their window id, while the service is
 * attached.
 */
package com.calvinex.destressify.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calvinex.destressify.ChildWindowActivity;
import com.calvinex.destressify.R;
import com.calvinex.dswebview.DSWebViewActivity;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import java.net.URI;

import org.json.JSONException;

public class DSDialog extends DSWebViewService {
	
	private final String TAG = DSDialog.class.getSimpleName();
	
	/** The URI's reserved characters and '%', which Uri.encode is to leave as they are. */
	private static final String URI_CHARACTERS = ":/?#[]@!$&'()*+,;=%";
	/**
	 * Registered in onAttach and unregistered in onDetach, so relaying stops when the service
	 * detaches.
	 */
	private BroadcastReceiver _localBroadcastReceiver;
	
	public DSDialog() {
		super("dialog", "1.0");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Forwards messages from child windows to the web view
		IntentFilter intentFilter = new IntentFilter("child_message");
		_localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String windowId = intent.getStringExtra("window_id");
				String type = intent.getStringExtra("child_message_type");
				String data = intent.getStringExtra("child_message_data");
				
				// The child's own types are renamed into this service's namespace; any other type
				// passes through unchanged.
				if (type.equals("message")) {
					type = "dialog:window_message";
				} else if (type.equals("close")) {
					type = "dialog:window_close";
				}
				
				try {
					// data is the child's JSON text. A JSONException while building the message
					// drops it with a warning.
					DSWebViewMessage message = DSWebViewMessage.parse(type, data);
					message.data.put("window_id", windowId);
					postMessage(message);
				} catch (JSONException e) {
					Log.w(TAG, "Unable to dispatch ChildWindowActivity message", e);
				}
			}
		};
		
		LocalBroadcastManager.
			getInstance(getActivity()).
			registerReceiver(_localBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDetach() {
		LocalBroadcastManager.
			getInstance(getActivity()).
			unregisterReceiver(_localBroadcastReceiver);
		
		_localBroadcastReceiver = null;
		super.onDetach();
	}
	
	@Override
	public void onMessage(DSWebViewMessage message) {
		super.onMessage(message);
		
		if (message.isType("dialog:alert")) {
			onAlert(message);
		} else if (message.isType("dialog:confirm")) {
			onConfirm(message);
		} else if (message.isType("dialog:window")) {
			onWindow(message);
		}
	}
	
	private void onAlert(final DSWebViewMessage message) {
		// The title falls back to the app name only when the key is absent.
		String title = message.data.optString("title", getString(R.string.app_name));
		String body = message.data.optString("message");
		
		(new AlertDialog.Builder(getActivity()))
			.setTitle(title)
			.setMessage(body)
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog cannot be cancelled, so the page's reply always arrives here as
					// the unchanged request.
					postMessage(message);
				}
			}).show();
	}
	
	private void onConfirm(final DSWebViewMessage message) {
		String title = message.data.optString("title", getString(R.string.app_name));
		String body = message.data.optString("message");
		
		(new AlertDialog.Builder(getActivity()))
			.setTitle(title)
			.setMessage(body)
			.setCancelable(false)
			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes puts result true and No puts false; either way the request itself is
					// posted back.
					try {
						message.data.put("result", true);
					} catch (JSONException e) {
						Log.wtf(TAG, e);
					}
					
					postMessage(message);
				}
			})
			.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						message.data.put("result", false);
					} catch (JSONException e) {
						Log.wtf(TAG, e);
					}
					
					postMessage(message);
				}
			}).show();
	}
	
	private void onWindow(DSWebViewMessage message) {
		String windowId = message.data.optString("window_id");
		String url = message.data.optString("url");
		String title = message.data.optString("title");
		
		// Play Store links open in the store app instead of a child window
		if (url.startsWith("https://play.google.com/store/apps/details")) {
			url = url.replace("https://play.google.com/store/apps/details", "market://details");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			DSWebViewActivity activity = (DSWebViewActivity)getActivity();
			// Relative URLs are resolved against the web view's current page. For example,
			// "help.html" on a page under "/app/" becomes "/app/help.html". Characters a URI can't
			// hold, such as spaces, are percent-encoded first.
			URI baseUri = URI.create(Uri.encode(activity.webView.getUrl(), URI_CHARACTERS));
			// Encoding the relative URL the same way leaves existing escapes and URI delimiters
			// intact. An absolute URL resolves to itself.
			URI resolvedUri = baseUri.resolve(Uri.encode(url, URI_CHARACTERS));
			
			// The child gets the page's window_id, so the broadcasts it sends later can be tagged
			// by the receiver above.
			Intent intent = new Intent(getActivity(), ChildWindowActivity.class).
				putExtra("window_id", windowId).
				putExtra("title", title).
				putExtra("url", resolvedUri.toString());
			
			startActivity(intent);
		}
	}

}
