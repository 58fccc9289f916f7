/*
 * Bridges analytics requests from the web view to a Google Analytics tracker. The tracker comes
 * from the app object once the host activity is created. onMessage then routes each "analytics:*"
 * type to a handler, which reads fields from the message data and sends one or two hits. Nothing
 * is posted back to the web view.
 */
package com.calvinex.destressify.services;

import android.app.Activity;
import android.os.Bundle;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.calvinex.destressify.DestressifyApp;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

public class DSAnalytics extends DSWebViewService {
	
	/**
	 * Shared by every handler and assigned in onActivityCreated, which must run before any message
	 * is handled.
	 */
	private Tracker _tracker;
	
	public DSAnalytics() {
		super("analytics", "1.0");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_tracker = DestressifyApp.getInstance(getActivity()).getTracker();
	}
	
	@Override
	public void onMessage(DSWebViewMessage message) {
		super.onMessage(message);
		
		// Unknown types are ignored once the base class has seen the message.
		if (message.isType("analytics:page_view")) {
			onPageView(message);
		} else if (message.isType("analytics:event")) {
			onEvent(message);
		} else if (message.isType("analytics:timing")) {
			onTiming(message);
		} else if (message.isType("analytics:social")) {
			onSocial(message);
		} else if (message.isType("analytics:session_start")) {
			onSessionStart(message);
		} else if (message.isType("analytics:exception")) {
			onException(message);
		}
	}
	
	private void onSessionStart(DSWebViewMessage message) {
		String userid = message.data.optString("userid");
		// Sets the client id on the tracker itself, so it goes with every later hit rather than
		// just one.
		_tracker.set("&cid", userid);
	}
	
	private void onPageView(DSWebViewMessage message) {
		String name = message.data.optString("name");
		long loadTime = message.data.optLong("load_time");
		
		// The screen name is set on the tracker before the app-view hit, so that hit and later
		// ones carry it.
		_tracker.set("&cd", name);
		_tracker.send(MapBuilder.
			createAppView().
			build()
		);
		
		// A second, timing hit records load_time (0 when absent) under category page_load, with
		// the page name as the timing variable and no label.
		_tracker.send(MapBuilder
			.createTiming("page_load", loadTime, name, null)
			.build()
		);
	}
	
	private void onEvent(DSWebViewMessage message) {
		String category = message.data.optString("category");
		String action = message.data.optString("action");
		String label = message.data.optString("label");
		// optInt is widened to long; an event without a value sends 0.
		long value = message.data.optInt("value");
		
		_tracker.send(MapBuilder
			.createEvent(category, action, label, value)
			.build()
		);
	}
	
	private void onTiming(DSWebViewMessage message) {
		String category = message.data.optString("category");
		String name = message.data.optString("name");
		String label = message.data.optString("label");
		long value = message.data.optInt("value");
		
		_tracker.send(MapBuilder
			.createTiming(category, value, name, label)
			.build()
		);
	}
	
	private void onSocial(DSWebViewMessage message) {
		String network = message.data.optString("network");
		String action = message.data.optString("action");
		String target = message.data.optString("target");
		
		_tracker.send(MapBuilder
			.createSocial(network, action, target)
			.build()
		);
	}
	
	private void onException(DSWebViewMessage message) {
		// isFatal is false when the key is absent.
		boolean isFatal = message.data.optBoolean("isFatal");
		String description = message.data.optString("description");
		
		_tracker.send(MapBuilder
			.createException(description, isFatal)
			.build()
		);
	}

}
