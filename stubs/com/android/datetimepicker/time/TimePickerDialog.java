package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Stand-in for the time picker library (not served): shows the platform's time picker on the given
 * time and hands the picked time to the listener.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener _listener;
    private int _hourOfDay;
    private int _minute;
    private boolean _is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog._listener = listener;
        dialog._hourOfDay = hourOfDay;
        dialog._minute = minute;
        dialog._is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The platform's picker has no RadialPickerLayout to hand on.
                _listener.onTimeSet(null, hourOfDay, minute);
            }
        }, _hourOfDay, _minute, _is24HourMode);
    }
}
