/*
 * Supplies SystemClock.elapsedRealtime milliseconds as a function, TimeRecorder's default clock.
 */
package app.video.timer

import android.os.SystemClock

object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
