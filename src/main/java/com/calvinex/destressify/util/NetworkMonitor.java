/*
 * Turns system connectivity broadcasts into a local broadcast carrying a boolean online flag.
 * startNotifier registers this receiver and stopNotifier unregisters it, and the two calls must be
 * paired on the same context. Each received broadcast first recomputes the flag from the active
 * network and then sends it. isOnline returns false until the first broadcast has arrived.
 */
package com.calvinex.destressify.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkMonitor extends BroadcastReceiver
{
	public static final String ACTION_NETWORK_STATE_CHANGED = "network_state_changed";
	public static final String EXTRA_ONLINE = "online";
	
	private boolean _isOnline = false;
	
	public void startNotifier(Context ctx) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(this, filter);
	}
	
	public void stopNotifier(Context ctx) {
		ctx.unregisterReceiver(this);
	}
	
	public boolean isOnline() {
		return _isOnline;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		checkConnectionStatus(context);
		sendNetworkNotification(context);
	}
	
	private void checkConnectionStatus(Context ctx) {
		// Reset first so a missing active network leaves the flag false.
		_isOnline = false;
		
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnected()) {
			_isOnline = true;
		}
	}
	
	private void sendNetworkNotification(Context ctx) {
		Intent intent = new Intent(ACTION_NETWORK_STATE_CHANGED)
			.putExtra(EXTRA_ONLINE, _isOnline);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
}
