/*
 * Guesses whether the soft keyboard is showing by comparing the height of the window's root view
 * with the height of a content view after each layout pass. A local broadcast is sent only when
 * that guess flips, so repeated layouts in the same state stay silent. The last state is kept in a
 * field that isVisible returns.
 */
package com.calvinex.destressify.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;

@SuppressWarnings("deprecation")
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener
{
	public static final String ACTION_KEYBOARD_SHOW = "keyboard_show";
	public static final String ACTION_KEYBOARD_HIDE = "keyboard_hide";
	
	private final Context _ctx;
	private final View _rootView;
	private final View _contentView;
	private boolean _isKeyboardVisible;
	
	public KeyboardMonitor(Context ctx, View contentView) {
		_ctx = ctx;
		_contentView = contentView;
		_rootView = contentView.getRootView();
		// Registered in the constructor, so monitoring starts as soon as the object exists.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onGlobalLayout() {
		final int MIN_KEYBOARD_HEIGHT = 100;
		
		// For example, a 1920 root over a 1100 content view gives 820, above the threshold, so the
		// keyboard counts as shown.
		int heightDiff = _rootView.getHeight() - _contentView.getHeight();
		if (heightDiff > MIN_KEYBOARD_HEIGHT) {
			if (!_isKeyboardVisible) {
				_isKeyboardVisible = true;
				sendKeyboardNotification();
			}
		}
		else if (_isKeyboardVisible) {
			_isKeyboardVisible = false;
			sendKeyboardNotification();
		}
	}
	
	private void sendKeyboardNotification() {
		String action = _isKeyboardVisible ? ACTION_KEYBOARD_SHOW : ACTION_KEYBOARD_HIDE;
		LocalBroadcastManager.getInstance(_ctx).sendBroadcast(new Intent(action));
	}
	
	public boolean isVisible() {
		return _isKeyboardVisible;
	}
}
