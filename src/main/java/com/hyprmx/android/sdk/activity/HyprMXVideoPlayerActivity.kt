package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import app.player.VideoPlayerFragment
import app.player.VideoPlayerFragmentFactory

/**
 * The in-ad video player's screen: the player fragment for the video of the URL it is started with.
 */
class HyprMXVideoPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a url extra the screen finishes and shows nothing.
        val url = intent.getStringExtra(URL) ?: return finish()
        val fragment = VideoPlayerFragmentFactory(url).instantiate(classLoader, VideoPlayerFragment::class.java.name)
        // commitNow adds the fragment before onCreate returns.
        fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    companion object {
        /**
         * The intent extra key that holds the video's URL.
         */
        const val URL = "url"
    }
}
