/*
 * Turns a page's calendar event string into an insert intent for the device's calendar app.
 * createCalendarEvent parses the data with CalendarEvent.parse and returns after logging on
 * failure. It then copies each field that is present into intent extras. Dates go through
 * parseDate and the repeat rule through toRRule, which also uses parseDate for its end date.
 */
package app.webbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import app.image.cache.FetchResult
import app.offer.model.CalendarEvent
import app.offer.model.RepeatRule
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Hands the page's calendar event to the device's calendar app as an insert.
 */
internal class DefaultCalendarHandler : CalendarHandler {

    override fun createCalendarEvent(data: String, context: Context) {
        val result = CalendarEvent.parse(data)
        // On failure, nothing is started.
        if (result is FetchResult.Failure) {
            HyprMXLog.e("Calendar event not created: ${result.message}")
            return
        }
        val event = (result as FetchResult.ParseSuccess<CalendarEvent>).value
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        event.summary?.let { intent.putExtra(CalendarContract.Events.TITLE, it) }
        event.description?.let { intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        event.location?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        // A start or end that parseDate cannot read is logged and left out; the event is still
        // created.
        event.start?.let { parseDate(it) }?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
        event.end?.let { parseDate(it) }?.let { intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
        // Only the exact string transparent marks the time free; null or any other value marks it
        // busy.
        intent.putExtra(
            CalendarContract.Events.AVAILABILITY,
            if (event.transparency == "transparent") CalendarContract.Events.AVAILABILITY_FREE
            else CalendarContract.Events.AVAILABILITY_BUSY
        )
        event.repeatRule?.let { intent.putExtra(CalendarContract.Events.RRULE, toRRule(it)) }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * The page gives W3C dates, with or without seconds, such as 2024-05-01T10:30-0500.
     */
    private fun parseDate(date: String): Long? {
        // The pattern with seconds is tried first. A value without seconds throws ParseException
        // there, and the second pattern reads it.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(date)?.time
            } catch (e: ParseException) {
                continue
            }
        }
        HyprMXLog.e("Calendar date not understood: $date")
        return null
    }

    private fun toRRule(rule: RepeatRule): String {
        val parts = mutableListOf<String>()
        // The frequency is uppercased, so weekly becomes FREQ=WEEKLY.
        rule.frequency?.let { parts.add("FREQ=${it.uppercase(Locale.US)}") }
        // An interval of zero or less is left out.
        if (rule.interval > 0) parts.add("INTERVAL=${rule.interval}")
        // UNTIL is written in UTC in basic form, so an end of 10:30 at offset -0500 is written
        // with time T153000Z. An expiry that cannot be read drops the UNTIL part.
        rule.expires?.let { parseDate(it) }?.let {
            parts.add("UNTIL=" + SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(it))
        }
        if (rule.daysInWeek.isNotEmpty()) {
            // mod(7) maps any number into 0..6, so 7 becomes SU and -1 becomes SA.
            parts.add("BYDAY=" + rule.daysInWeek.joinToString(",") { WEEK_DAYS[it.toInt().mod(7)] })
        }
        if (rule.daysInMonth.isNotEmpty()) parts.add("BYMONTHDAY=" + rule.daysInMonth.joinToString(","))
        if (rule.daysInYear.isNotEmpty()) parts.add("BYYEARDAY=" + rule.daysInYear.joinToString(","))
        if (rule.monthsInYear.isNotEmpty()) parts.add("BYMONTH=" + rule.monthsInYear.joinToString(","))
        // The parts are joined in the order built, for example FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
        // A rule with nothing set gives an empty string.
        return parts.joinToString(";")
    }

    companion object {
        /**
         * Day 0 is Sunday.
         */
        private val WEEK_DAYS = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
    }
}
