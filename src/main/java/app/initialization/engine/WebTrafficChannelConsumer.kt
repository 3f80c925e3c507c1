/*
 * Drains the controller's visits channel, running each visit in the order it arrives.
 */
package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import kotlinx.coroutines.channels.consumeEach

class WebTrafficChannelConsumer(private val controller: HyprMXWebTrafficViewController) {
    suspend operator fun invoke() {
        // Returns only once the channel closes or fails.
        controller.visits.consumeEach { controller.runVisit(it) }
    }
}
