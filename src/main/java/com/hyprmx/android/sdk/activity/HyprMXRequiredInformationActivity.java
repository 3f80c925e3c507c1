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
    public DatePickerDialog o;

    private final Calendar calendar = Calendar.getInstance();
    private final c date = new c(calendar);
    private RequiredInformationPresentation presentation;

    /** The calendar the picked date is set on. */
    public static Calendar a(HyprMXRequiredInformationActivity activity) {
        return activity.calendar;
    }

    /** The last picked date, where the picker opens next. */
    public static c b(HyprMXRequiredInformationActivity activity) {
        return activity.date;
    }

    /** A date: year, zero-based month and day. */
    public static final class c {
        public int a;
        public int b;
        public int c;

        c(Calendar start) {
            a = start.get(Calendar.YEAR);
            b = start.get(Calendar.MONTH);
            c = start.get(Calendar.DAY_OF_MONTH);
        }
    }

    /** Hands the picked date to its listener until the picker's window goes. */
    public static final class b implements DatePickerDialog.OnDateSetListener {
        public DatePickerDialog.OnDateSetListener a;

        private b(DatePickerDialog.OnDateSetListener listener) {
            a = listener;
        }

        public static b a(DatePickerDialog.OnDateSetListener listener) {
            return new b(listener);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (a != null) {
                a.onDateSet(view, year, month, dayOfMonth);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(SessionHolder.stateHandle instanceof RequiredInformationFactory)) {
            finish();
            return;
        }
        presentation = ((RequiredInformationFactory) SessionHolder.stateHandle).create(this);
        presentation.a();
    }

    @Override
    public void onBackPressed() {
        if (presentation != null) {
            presentation.cancel();
        }
        super.onBackPressed();
    }
}
