/*
 * A dialog fragment that opens either a date dialog or a time dialog, chosen by style. Choices
 * made in the dialog are written straight into the held Time object.
 */
package com.calvinex.destressify.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.DatePicker;
import android.widget.TimePicker;

/**
 * Shows a date or time picker for the Time given to setTime and writes the chosen values back into
 * that same object. setTime must be called before the dialog is first created; a fragment that the
 * framework recreates gets its style and time back from its saved state.
 */
public class PickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	public static final int DATE = 0;
	public static final int TIME = 1;
	
	protected int style;
	protected Time time;
	
	private DialogInterface.OnDismissListener _onDismissListener = null;
	
	public PickerFragment() {
		// Not cancelable, so the back key and outside touches do not dismiss the picker.
		super.setCancelable(false);
	}
	
	public int getStyle() {
		return this.style;
	}

	public PickerFragment setStyle(int style) {
		this.style = style;
		return this;
	}
	
	public Time getTime() {
		return this.time;
	}
		
	public PickerFragment setTime(Time time) {
		this.time = time;
		return this;
	}
	
	public PickerFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
		_onDismissListener = listener;
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog picker = null;
		
		// Saved values are used only when no Time was set, so a Time supplied through setTime wins
		// over saved state.
		if (this.time == null && savedInstanceState != null) {
			this.style = savedInstanceState.getInt("style");
			this.time = new Time();
			this.time.set(savedInstanceState.getLong("time"));
		}
		
		if (this.style == DATE) {
			picker = createDatePickerDialog();
		}
		else if (this.style == TIME) {
			picker = createTimePickerDialog();
		}
		
		// Null for any style other than DATE or TIME.
		return picker;
	}
	
	protected Dialog createDatePickerDialog() {
		return new DatePickerDialog(getActivity(), this, time.year, time.month, time.monthDay);
	}
	
	protected Dialog createTimePickerDialog() {
		return new TimePickerDialog(getActivity(), this, time.hour, time.minute, DateFormat.is24HourFormat(getActivity()));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("style", this.style);
		// Stored as epoch millis; time must be non-null here.
		outState.putLong("time", this.time.toMillis(false));
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker and Time both count months from 0, so month is passed through unchanged.
		time.set(day, month, year);
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Only hour and minute are written, and the date fields are left as they were.
		time.hour = hour;
		time.minute = minute;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (_onDismissListener != null) {
			_onDismissListener.onDismiss(dialog);
		}
	}
}
