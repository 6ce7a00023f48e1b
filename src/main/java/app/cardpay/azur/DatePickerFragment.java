/*
 * Shows a date picker dialog whose start date and upper limit come from optional fragment
 * arguments, and reports the picked day as a Calendar to a listener. A factory method stores the
 * arguments, onCreateDialog reads them back to build the dialog, and onDateSet receives the pick,
 * adjusts its time of day and forwards it to the target fragment or the hosting activity.
 */
package app.cardpay.azur;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.melrinia.cashdesk.mobile.views.fragments.RegistrationFragment;

import java.util.Calendar;

import app.util.DateUtils;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Argument keys; both values are stored as epoch milliseconds.
     */
    public static String DEFAULT_DATE_KEY =  "default_date";
    public static String MAX_DATE_KEY =  "max_date";

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    public static DatePickerFragment newInstanceWithDefault(Calendar defaultDate) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(DEFAULT_DATE_KEY, defaultDate.getTimeInMillis());
        datePickerFragment.setArguments(bundle);
        return datePickerFragment;
    }

    /**
     * maxDate is in epoch milliseconds, the same unit as the stored default date.
     */
    public static DatePickerFragment newInstanceWithLimit(Calendar defaultDate, long maxDate) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();

        bundle.putLong(DEFAULT_DATE_KEY, defaultDate.getTimeInMillis());
        bundle.putLong(MAX_DATE_KEY, maxDate);

        datePickerFragment.setArguments(bundle);
        return datePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the current moment and is replaced by the default-date argument when one was
        // supplied.
        final Calendar c = Calendar.getInstance();

        if (this.getArguments() != null && this.getArguments().containsKey(DEFAULT_DATE_KEY)) {
            c.setTimeInMillis(this.getArguments().getLong(DEFAULT_DATE_KEY));
        }

        Calendar maxDate = null;

        if (this.getArguments() != null && this.getArguments().containsKey(MAX_DATE_KEY)) {
            maxDate = Calendar.getInstance();
            maxDate.setTimeInMillis(this.getArguments().getLong(MAX_DATE_KEY));
        }

        DatePickerDialog dialog;

        // A start date later than the limit is pulled back to the limit, so the dialog never opens
        // on a day it would not allow.
        if (maxDate != null && c.after(maxDate)) {
            dialog =  new DatePickerDialog(getActivity(), this, maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
        } else {
            dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        // Without a limit argument the latest pickable moment is now, so future days are blocked
        // either way.
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        } else {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        return dialog;
    }

    /**
     * Month is zero-based, as both Calendar and DatePicker use it. The time fields are not reset
     * here, so c still carries the current time of day.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        // A pick of today keeps the current time; any other day goes through DateUtils.startOfDay,
        // e.g. picking yesterday at 14:30 yields yesterday's start-of-day value.
        if (!isSameDay(c)) {
            c = DateUtils.startOfDay(c);
        }

        // With no target fragment the activity is told, if it implements the listener; a target is
        // told only when it is a RegistrationFragment, and any other target gets nothing.
        if(getTargetFragment() == null) {
            if(getActivity() instanceof OnDateChosenListener) {
                ((OnDateChosenListener)getActivity()).onDateChosen(c);
            }
        } else if (getTargetFragment() instanceof RegistrationFragment) {
            ((OnDateChosenListener)getTargetFragment()).onDateChosen(c);
        }
    }

    /**
     * Compares both dates after DateUtils.startOfDay and rounds their gap to whole days, so an
     * offset of up to half a day, such as a one-hour daylight-saving shift, still counts as the
     * same day, while a one-day gap rounds to 1 and returns false.
     */
    private boolean isSameDay(Calendar c) {
        Calendar now = DateUtils.startOfDay(Calendar.getInstance());
        c = DateUtils.startOfDay(c);

        long diff = now.getTimeInMillis() - c.getTimeInMillis();

        // 86400000 ms = one day
        return (Math.round(diff / 86400000d) == 0);
    }

    public interface OnDateChosenListener {
        void onDateChosen(Calendar c);
    }

}
