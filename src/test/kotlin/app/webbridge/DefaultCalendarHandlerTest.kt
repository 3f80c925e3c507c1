/*
 * Checks that a calendar handler turns event JSON into a calendar insert intent with title, begin,
 * end and recurrence rule, and that malformed JSON starts nothing.
 */
package app.webbridge

import android.content.Intent
import android.provider.CalendarContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultCalendarHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theParsedEventIsInsertedIntoTheCalendar() {
        // The start has no seconds while the end does, so both time forms are accepted.
        DefaultCalendarHandler().createCalendarEvent(
            """{"summary": "Launch", "location": "Hall", "start": "2024-05-01T10:30-0000", "end": "2024-05-01T11:30:00-0000",
                "recurrence": {"frequency": "weekly", "interval": 2, "daysInWeek": [1, 3]}}""",
            context
        )
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE))
        // Begin is the start instant in epoch milliseconds with -0000 read as UTC; the end below
        // is 3,600,000 ms later, one hour.
        assertEquals(1714559400000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1714563000000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // "weekly" becomes WEEKLY, interval 2 stays 2, and days 1 and 3 map to MO and WE.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", intent.getStringExtra(CalendarContract.Events.RRULE))
    }

    @Test
    fun aBadEventOpensNothing() {
        // A recurrence that is not an object drops the whole event, not only the rule.
        DefaultCalendarHandler().createCalendarEvent("""{"summary": "x", "recurrence": "not json"}""", context)
        DefaultCalendarHandler().createCalendarEvent("not json", context)
        // No activity was started by either bad call.
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
