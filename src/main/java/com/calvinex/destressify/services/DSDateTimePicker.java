/*
 * Shows a native date or time picker in answer to a web-view request and posts the chosen value
 * back. Each request starts from the time in its "value" field, or from now. On Ice Cream Sandwich
 * and later the picker comes from the datetimepicker library; before that PickerFragment is used.
 * Either way, callback writes the result as an RFC 2445 string into the same message and posts it.
 */
package com.calvinex.destressify.services;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.calvinex.destressify.util.PickerFragment;
import com.calvinex.dswebview.DSWebViewMessage;
import com.calvinex.dswebview.DSWebViewService;

import org.json.JSONException;

public class DSDateTimePicker extends DSWebViewService {
	
	private static final String TAG = DSDateTimePicker.class.getSimpleName();
	
	public DSDateTimePicker() {
		super("datetimepicker", "1.0");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onMessage(DSWebViewMessage message) {
		if (message.isType("datetimepicker:selectDate")) {
			showDatePicker(message);
		} else if (message.isType("datetimepicker:selectTime")) {
			showTimePicker(message);
		}
	}
	
	private void showDatePicker(final DSWebViewMessage message) {
		final Time time = getDefaultTime(message);
		DialogFragment dialog;
		
		// On this path a reply is posted only when the user sets a date; cancelling posts nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
					// Time.set takes the day first and clears the time of day, making an all-day
					// value. format2445 then yields a date-only string such as 20140305.
					time.set(day, month, year);
					callback(message, time);
				}
			};
			
			dialog = DatePickerDialog.newInstance(
				listener,
				time.year,
				time.month,
				time.monthDay
			);
		} else {
			// Fallback picker for older platforms
			final PickerFragment pickerFragment = new PickerFragment();
			pickerFragment.setStyle(PickerFragment.DATE);
			pickerFragment.setTime(time);
			// This path replies on any dismissal, with whatever time the fragment holds.
			pickerFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					Time time = pickerFragment.getTime();
					callback(message, time);
				}
			});
			
			dialog = pickerFragment;
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		// Without a fragment manager no picker appears and no reply is posted.
		if (fragmentManager != null) {
			dialog.show(fragmentManager, TAG);
		}
	}
	
	private void showTimePicker(final DSWebViewMessage message) {
		final Time time = getDefaultTime(message);
		DialogFragment dialog;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
					// Only hour and minute change; the date part of the request's value is kept
					// and goes back with them.
					time.hour = hourOfDay;
					time.minute = minute;
					callback(message, time);
				}
			};
			
			// The 12/24-hour layout follows the user's system clock setting.
			dialog = TimePickerDialog.newInstance(
				listener,
				time.hour,
				time.minute,
				DateFormat.is24HourFormat(getActivity())
			);
		} else {
			// Fallback picker for older platforms
			final PickerFragment pickerFragment = new PickerFragment();
			pickerFragment.setStyle(PickerFragment.TIME);
			pickerFragment.setTime(time);
			pickerFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					Time time = pickerFragment.getTime();
					callback(message, time);
				}
			});
			
			dialog = pickerFragment;
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			dialog.show(fragmentManager, TAG);
		}
	}
	
	/**
	 * Starts from the current moment and lets Time.parse overwrite it from "value", which takes
	 * RFC 2445 forms such as 20140305T143000 or 20140305. A TimeFormatException is only logged.
	 */
	private Time getDefaultTime(DSWebViewMessage message) {
		String value = message.data.optString("value");
		Time time = new Time();
		time.setToNow();
		
		if (value != null) {
			try {
				time.parse(value);
			} catch (TimeFormatException e) {
				Log.w(TAG, e);
			}
		}
		
		return time;
	}
	
	private void callback(DSWebViewMessage message, Time time) {
		try {
			// format2445 is a form getDefaultTime parses, so a reply can be sent back as the next
			// request's value.
			String value = time.format2445();
			message.data.put("value", value);
		} catch (JSONException e) {
			Log.wtf(TAG, e);
		}
		
		postMessage(message);
	}

}
