/*
 * Builds VideoPlayerFragment instances with constructor arguments, which the default fragment
 * factory cannot supply. The view, presenter and scope are created once per factory, so every
 * fragment it makes shares them.
 */
package app.player

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel

internal class VideoPlayerFragmentFactory(
    url: String,
    viewStateEvents: BroadcastChannel<ViewState> = BroadcastChannel(Channel.BUFFERED),
    private val scope: CoroutineScope = MainScope(),
    private val view: VideoPlayerView = VideoPlayerViewImpl(viewStateEvents),
    private val presenter: VideoPresenter = VideoPlayerPresenter(
        view,
        url,
        viewStateEvents.openSubscription(),
        scope
    )
) : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return when (className) {
            // Any other class name falls back to the default no-argument instantiation.
            VideoPlayerFragment::class.java.name -> {
                VideoPlayerFragment(view, presenter, scope)
            }
            else -> super.instantiate(classLoader, className)
        }
    }
}
