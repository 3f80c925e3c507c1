package com.hyprmx.android.sdk.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;

import app.initialization.engine.RequiredInformationFactory;
import app.initialization.engine.RequiredInformationPresentation;
import app.initialization.engine.SessionHolder;

import java.util.Calendar;

/**
 * The required-information form's screen: it takes the form the presentation left in
 * SessionHolder; back cancels the form.
 */
public class HyprMXRequiredInformationActivity extends Activity {
    /** The date picker while one is open. */
    public DatePickerDialog datePicker;

    private final Calendar calendar = Calendar.getInstance();
    /**
     * PickedDate copies the calendar's fields at construction, so later changes to calendar do not
     * move date, nor the other way round.
     */
    private final PickedDate date = new PickedDate(calendar);
    private RequiredInformationPresentation presentation;

    /** The calendar the picked date is set on. */
    public static Calendar calendar(HyprMXRequiredInformationActivity activity) {
        return activity.calendar;
    }

    /** The last picked date, where the picker opens next. */
    public static PickedDate pickedDate(HyprMXRequiredInformationActivity activity) {
        return activity.date;
    }

    /** A date: year, zero-based month and day. */
    public static final class PickedDate {
        public int year;
        public int month;
        public int day;

        PickedDate(Calendar start) {
            year = start.get(Calendar.YEAR);
            month = start.get(Calendar.MONTH);
            day = start.get(Calendar.DAY_OF_MONTH);
        }
    }

    /** Hands the picked date to its listener until the picker's window goes. */
    public static final class DetachableDateSetListener implements DatePickerDialog.OnDateSetListener {
        /**
         * Set to null to detach. After that onDateSet does nothing and this wrapper no longer
         * holds the listener.
         */
        public DatePickerDialog.OnDateSetListener listener;

        private DetachableDateSetListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        public static DetachableDateSetListener wrap(DatePickerDialog.OnDateSetListener listener) {
            return new DetachableDateSetListener(listener);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // A date set after detaching is dropped.
            if (listener != null) {
                listener.onDateSet(view, year, month, dayOfMonth);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instanceof is false for null too, so a missing or different handle finishes the screen
        // before any form is built.
        if (!(SessionHolder.stateHandle instanceof RequiredInformationFactory)) {
            finish();
            return;
        }
        presentation = ((RequiredInformationFactory) SessionHolder.stateHandle).create(this);
        presentation.show();
    }

    @Override
    public void onBackPressed() {
        // presentation stays null when onCreate finished early, so back then only closes the
        // screen.
        if (presentation != null) {
            presentation.cancel();
        }
        // The form is cancelled before the default back handling finishes the activity.
        super.onBackPressed();
    }
}
