/*
 * Creates a calendar event from a data string, using the supplied Context.
 */
package app.webbridge;

import android.content.Context;

public interface CalendarHandler {

    void createCalendarEvent(String data, Context context);
}
