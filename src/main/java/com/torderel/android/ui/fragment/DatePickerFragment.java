/*
 * Wraps a platform DatePickerDialog in a support DialogFragment. The initial date comes from the
 * argument bundle and the listener from setDateSetListener, and both must be set before the dialog
 * is shown, since onCreateDialog reads the fields as they are at that moment.
 */
package com.torderel.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {
    DatePickerDialog.OnDateSetListener dateSetListener;
    private int year;
    private int month;
    private int day;

    public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dateSetListener = listener;
    }

    @Override
    @SuppressLint("NewApi")
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keys missing from args read as 0, and a null args throws here; month goes to
        // DatePickerDialog unchanged, which counts months from 0.
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }
}
