package com.android.datetimepicker.time;

/**
 * Stand-in for the time picker library's clock view, named in OnTimeSetListener; this stand-in
 * shows the platform's picker instead, so none is ever made.
 */
public class RadialPickerLayout {
}
