package com.alsavio.fitnessfamily.Views;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A date picker dialog whose latest selectable date can be set.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    public void setMaxDate(long maxDate) {
        getDatePicker().setMaxDate(maxDate);
    }
}
