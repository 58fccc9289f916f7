/*
 * Carries device and host-activity events between the web view and the platform in both
 * directions. Lifecycle callbacks, back and menu keys, memory trims, orientation changes, and
 * local broadcasts for keyboard and network state become "device:*" messages posted to the page.
 * "device:*" messages from the page drive the host's spinner, splash screen, screen-on flag and
 * task. The broadcast receiver is made in onAttach, registered once the web view is ready and
 * unregistered in onDetach; the host is cast to MainActivity.
 */
package com.calvinex.destressify.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.calvinex.destressify.MainActivity;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import org.json.JSONException;
import org.json.JSONObject;

public class DSDevice extends DSWebViewService {
	
	private final String TAG = DSDevice.class.getSimpleName();
	/**
	 * Created in onAttach but registered only in onWebViewReady, so keyboard and network
	 * broadcasts sent before the web view is ready are not received.
	 */
	private BroadcastReceiver _localBroadcastReceiver;
	
	public DSDevice() {
		super("device", "1.0");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		_localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("keyboard_hide")) {
					onKeyboardEvent("device:keyboard_hide");
				} else if (action.equals("keyboard_show")) {
					onKeyboardEvent("device:keyboard_show");
				} else if (action.equals("network_state_changed")) {
					onNetworkStateChanged(intent);
				}
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The splash shows as soon as the activity exists and stays until the page sends
		// device:hide_splash_screen.
		MainActivity parent = (MainActivity)getActivity();
		parent.showSplash();
	}
	
	@Override
	public void onWebViewReady() {
		super.onWebViewReady();
		
		if (getActivity() != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("keyboard_hide");
			intentFilter.addAction("keyboard_show");
			intentFilter.addAction("network_state_changed");
			LocalBroadcastManager.
				getInstance(getActivity()).
				registerReceiver(_localBroadcastReceiver, intentFilter);

			// Report the current orientation once the web view can receive it
			onConfigurationChanged(getResources().getConfiguration());
		}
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		String orientation = "portrait";
		
		// Anything other than landscape, including square or undefined, is reported as portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "landscape";
		}
		
		try {
			postMessage(new DSWebViewMessage(
				"device:orientation", (new JSONObject()).
					put("value", orientation)
			));
		} catch (JSONException e) {
			Log.wtf(TAG, e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		postMessage(new DSWebViewMessage("device:resume"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		postMessage(new DSWebViewMessage("device:pause"));
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		
		// TRIM_MEMORY_MODERATE and the levels above it post a warning; lighter trims are ignored.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			postMessage(new DSWebViewMessage("device:memory_warning"));
		}
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		
		// Only back and menu are forwarded; the base class handles every key first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			postMessage(new DSWebViewMessage("device:backbutton"));
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			postMessage(new DSWebViewMessage("device:menubutton"));
		}
	}
	
	@Override
	public void onMessage(DSWebViewMessage message) {
		super.onMessage(message);
		
		// Once detached, requests are dropped, since each handler uses the activity.
		if (getActivity() != null) {
			if (message.isType("device:busy")) {
				onDeviceBusy(message);
			} else if (message.isType("device:network_activity_begin")) {
				onNetworkActivityBegin();
			} else if (message.isType("device:network_activity_end")) {
				onNetworkActivityEnd();
			} else if (message.isType("device:busy_message")) {
				onBusyMessage(message);
			} else if (message.isType("device:aquire_screen_lock")) {
				onAquireDeviceLock();
			} else if (message.isType("device:release_screen_lock")) {
				onReleaseDeviceLock();
			} else if (message.isType("device:exit")) {
				onDeviceExit();
			} else if (message.isType("device:hide_splash_screen")) {
				onHideSplashScreen();
			}
		}
	}
	
	private void onDeviceBusy(DSWebViewMessage message) {
		JSONObject data = message.data;
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			ProgressDialog spinner = activity.getProgressDialog();
			// hide rather than dismiss keeps the dialog object, so the same spinner can be shown
			// again.
			if (data.optBoolean("visible")) {
				spinner.show();
			} else {
				spinner.hide();
			}
		}
	}
	
	private void onBusyMessage(DSWebViewMessage message) {
		JSONObject data = message.data;
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			ProgressDialog spinner = activity.getProgressDialog();
			// Changes the spinner text whether or not the spinner is showing.
			spinner.setMessage(data.optString("message"));
		}
	}
	
	/**
	 * Both network activity requests are accepted and have no effect.
	 */
	private void onNetworkActivityBegin() {}
	private void onNetworkActivityEnd() {}
	
	private void onAquireDeviceLock() {
		// FLAG_KEEP_SCREEN_ON holds only while this window is visible; no wake lock is taken.
		getActivity().getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
	}
	
	private void onReleaseDeviceLock() {
		getActivity().getWindow().clearFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
	}
	
	private void onDeviceExit() {
		// Passing true moves the task back even when this activity is not its root; the activity
		// is not finished.
		getActivity().moveTaskToBack(true);
	}
	
	private void onHideSplashScreen() {
		MainActivity parent = (MainActivity)getActivity();
		parent.hideSplash();
	}
	
	private void onKeyboardEvent(String event) {
		// Keyboard messages are posted only on KitKat and later; on earlier versions they are
		// dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			postMessage(new DSWebViewMessage(event));
		}
	}
	
	private void onNetworkStateChanged(Intent intent) {
		String type = "device:offline";
		// A broadcast without the online extra counts as offline.
		if (intent.getBooleanExtra("online", false)) {
			type = "device:online";
		}
		
		postMessage(new DSWebViewMessage(type));
	}

}
