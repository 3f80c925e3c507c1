package app.initialization.engine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The SupervisorJob is a child of the scope's job: cancelling the scope stops the timers, but one
 * failing timer leaves its siblings running.
 */
internal class PageReadyTimer(
    scope: CoroutineScope,
    parentJob: Job? = scope.coroutineContext[Job],
    private val job: Job = SupervisorJob(parentJob),
) : CoroutineScope by CoroutineScope(job + Dispatchers.Main + CoroutineName("PageReadyTimer")), PlaybackListener {
    var pageReady: Boolean = false

    // Waits for the given time and notifies the listener unless the timer was cancelled meanwhile.
    override fun startTimer(timeout: Long, pageReadyTimeoutListener: PageReadyTimeoutListener) {
        launch {
            // Shared flag: with overlapping timers, the first to finish resets it.
            pageReady = true
            try {
                delay(timeout)
                if (isActive) pageReadyTimeoutListener.onTimeout()
            } finally {
                pageReady = false
            }
        }
    }

    override fun cancelTimers() {
        // Cancels only the children, so later startTimer calls can still launch timers.
        job.cancelChildren()
    }
}
