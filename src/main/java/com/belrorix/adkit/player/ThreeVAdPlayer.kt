/*
 * Plays the video ad with a MediaPlayer drawing on a SurfaceView. The prepared and playWhenReady
 * flags decide when start runs. The prepared listener starts only if play is still wanted, and
 * resume starts only once preparation is done, so a pause during preparation holds the video until
 * resume. Completion, a player error or an IOException from the data source each close the
 * session. onDestroy releases the player.
 */
package com.belrorix.adkit.player

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import com.belrorix.adkit.internal.StopReason
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException

/** Plays the ad's video; the session closes when the video ends. */
class ThreeVAdPlayer(internalEventSubject: Subject<InternalAdKitEvent>, logger: AdKitLogger) : AdKitPlayer(internalEventSubject, logger) {
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Set once preparation finishes; pausing or starting before then is not valid for MediaPlayer.
   */
  private var prepared = false
  /**
   * True from playAd and resume, false after a pause.
   */
  private var playWhenReady = false

  override fun playAd(container: FrameLayout, ad: AdKitAd) {
    val video = SurfaceView(container.context)
    container.addView(video, MATCH_PARENT, MATCH_PARENT)
    val player = MediaPlayer()
    mediaPlayer = player
    playWhenReady = true
    video.holder.addCallback(object : SurfaceHolder.Callback {
      // The surface can arrive after the player exists or go before it is released, so the display
      // is attached and detached as the surface changes.
      override fun surfaceCreated(holder: SurfaceHolder) = mediaPlayer?.setDisplay(holder) ?: Unit
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
      override fun surfaceDestroyed(holder: SurfaceHolder) = mediaPlayer?.setDisplay(null) ?: Unit
    })
    player.setOnPreparedListener {
      prepared = true
      if (playWhenReady) start()
    }
    player.setOnCompletionListener { closeSession("video ended") }
    player.setOnErrorListener { _, what, extra ->
      closeSession("video error $what/$extra")
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener and close the session a second time.
      true
    }
    logger.ads(tag, "preparing video ${ad.entity.url}")
    try {
      player.setDataSource(ad.entity.url)
      // prepareAsync returns at once, and playback continues in the prepared listener.
      player.prepareAsync()
    } catch (e: IOException) {
      closeSession("video unavailable: $e")
    }
  }

  private fun start() {
    val player = mediaPlayer ?: return
    player.start()
    logger.ads(tag, "playing video at ${player.currentPosition} ms of ${player.duration} ms")
  }

  override fun pauseAdPlay() {
    playWhenReady = false
    val player = mediaPlayer ?: return
    // Calling pause before preparation is not valid, and the isPlaying check skips a video that is
    // already paused.
    if (prepared && player.isPlaying) {
      player.pause()
      logger.ads(tag, "video paused at ${player.currentPosition} ms")
    }
  }

  override fun resumeAdPlay() {
    playWhenReady = true
    // Before preparation only the flag is set, and the prepared listener starts the video later.
    if (prepared) start()
  }

  override fun stopAdPlay(reason: StopReason, paused: Boolean) {
    // paused true means pauseAdPlay already ran, so it is not repeated.
    if (!paused) pauseAdPlay()
    logger.ads(tag, "video stopped: $reason")
  }

  override fun onDestroy() {
    mediaPlayer?.release()
    // With the field null, start, pause and the surface callbacks all do nothing afterwards.
    mediaPlayer = null
  }
}
