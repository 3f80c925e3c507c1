/*
 * Totals running time across pause and resume cycles with an injectable millisecond clock;
 * repeated resume or pause calls are ignored.
 */
package app.video.timer

class TimeRecorder(private val elapsedRealTime: () -> Long = ElapsedRealtimeClock) : Recorder {

    private var startedAt: Long = 0L
    private var accumulatedMillis: Long = 0L
    private var running: Boolean = false

    override fun resume() {
        if (running) return
        running = true
        startedAt = elapsedRealTime()
    }

    override fun pause() {
        if (!running) return
        // Clearing running first makes elapsedMillis return only the stored total: 500 stored,
        // started 1000, paused 1300 gives 800.
        running = false

        val elapsed = elapsedMillis()
        accumulatedMillis = elapsed + (elapsedRealTime() - startedAt)
    }

    override fun elapsedMillis(): Long =
        if (running) {
            accumulatedMillis + (elapsedRealTime() - startedAt)
        } else {
            accumulatedMillis
        }
}
