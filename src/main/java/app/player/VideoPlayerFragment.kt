/*
 * Hosts the video player screen. It inflates the player layout, hands the inflated view to the
 * player view, and forwards pause, resume, rotation and teardown lifecycle calls to the view and
 * presenter.
 */
package app.player

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hyprmx.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class VideoPlayerFragment(
    private val videoPlayerView: VideoPlayerView,
    private val presenter: VideoPresenter,
    private val scope: CoroutineScope
) : Fragment(), CoroutineScope by scope {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.hyprmx_video_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        videoPlayerView.attachToView(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The factory gives its presenter this same scope by default, so cancelling it here also
        // ends the presenter's coroutines.
        scope.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoPlayerView.destroy()
    }

    override fun onPause() {
        // The presenter pauses before super.onPause() so that the video stops while the fragment
        // is still fully active.
        presenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        videoPlayerView.onRotation()
    }
}
