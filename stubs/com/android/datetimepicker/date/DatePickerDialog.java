/*
 * newInstance stores the listener and date in fields, and onCreateDialog builds the platform's
 * picker from them instead of the library's own layout.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Stand-in for the date picker library (not served): shows the platform's date picker on the given
 * date and hands the picked date to the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener _listener;
    private int _year;
    private int _month;
    private int _day;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog._listener = listener;
        dialog._year = year;
        dialog._month = monthOfYear;
        dialog._day = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                _listener.onDateSet(DatePickerDialog.this, year, month, day);
            }
        }, _year, _month, _day);
    }
}
