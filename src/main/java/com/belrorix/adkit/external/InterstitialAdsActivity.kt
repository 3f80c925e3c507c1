/*
 * Shows one interstitial ad full screen by choosing a player for the latest loaded ad and driving
 * that player through the activity lifecycle. On creation, a new session component injects the
 * dependencies. The latest ad is then read and a player is picked by ad type. The layout is
 * inflated and internal events are subscribed to, so that a session-closed event finishes the
 * activity. onStart sends a visibility event once, then either starts playback into the container
 * or resumes it. onPause and onStop pause or stop the player and set the paused flag, which makes
 * onResume and onStart resume rather than restart. The subscription and the player are released in
 * onDestroy.
 */
package com.belrorix.adkit.external

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger
import com.belrorix.adkit.R
import com.belrorix.adkit.dagger.AdKitApplication
import com.belrorix.adkit.dagger.AdKitSessionComponent
import com.belrorix.adkit.internal.AdKitLogger
import com.belrorix.adkit.internal.AdKitSchedulers
import com.belrorix.adkit.internal.AdType
import com.belrorix.adkit.internal.LatestValue
import com.belrorix.adkit.internal.StopReason
import com.belrorix.adkit.player.AdKitPlayer
import com.belrorix.adkit.player.AppInstallAdPlayer
import com.belrorix.adkit.player.NoFillAdPlayer
import com.belrorix.adkit.player.ThreeVAdPlayer
import com.belrorix.adkit.player.WebViewAdPlayer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.Subject
import javax.inject.Inject

class InterstitialAdsActivity : AppCompatActivity() {

  companion object {
    const val TAG = "InterstitialAdsActivity"
  }

  @Inject
  internal lateinit var latestAds: LatestValue<AdKitAd>

  @Inject
  internal lateinit var logger: AdKitLogger

  @Inject
  internal lateinit var scheduler: AdKitSchedulers

  @Inject
  internal lateinit var internalEventSubject: Subject<InternalAdKitEvent>

  @Inject
  internal lateinit var appInstallAdPlayer: AppInstallAdPlayer
  @Inject
  internal lateinit var threeVAdPlayer: ThreeVAdPlayer
  @Inject
  internal lateinit var noFillAdPlayer: NoFillAdPlayer
  @Inject
  internal lateinit var webviewAdPlayer: WebViewAdPlayer

  private var container: FrameLayout? = null
  /**
   * Set only at the end of a successful onCreate; otherwise it stays null and the lifecycle
   * methods do nothing through their safe calls.
   */
  private var currentPlayer: AdKitPlayer? = null
  private var currentAd: AdKitAd? = null

  /**
   * Set by onPause and onStop, and cleared by whichever of onResume or onStart runs first
   * afterwards.
   */
  private var paused = false
  private var firstImpressionRecorded = false

  private lateinit var adkitSessionComponent: AdKitSessionComponent

  /**
   * Any type other than these four gives null, which onCreate treats as unsupported.
   */
  private fun getPlayer(
    ad: AdKitAd
  ): AdKitPlayer? {
    return when (ad.adType) {
      AdType.THREE_V -> threeVAdPlayer
      AdType.APP_INSTALL -> appInstallAdPlayer
      AdType.REMOTE_WEBPAGE -> webviewAdPlayer
      AdType.NO_FILL -> noFillAdPlayer
      else -> null
    }
  }

  private fun handleInternalAdEvent(
    event: InternalAdKitEvent
  ) {
    logger.ads(TAG, "Got adkit event $event")
    when (event) {
      is AdSessionClosed -> finish()
      else -> Unit
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Logger.d("Snap|SafeDK: Execution> Lcom/belrorix/adkit/external/InterstitialAdsActivity;->onCreate(Landroid/os/Bundle;)V")
    safedk_InterstitialAdsActivity_onCreate_0f21df3feedefabd5c95480a9c9c4d46(savedInstanceState)
  }

  fun safedk_InterstitialAdsActivity_onCreate_0f21df3feedefabd5c95480a9c9c4d46(bundle: Bundle?) {
    adkitSessionComponent = AdKitApplication.createAdKitSession()
    // Fills the lateinit fields read below; reading them before this throws
    // UninitializedPropertyAccessException.
    adkitSessionComponent.inject(this)
    super.onCreate(bundle)

    val ad = latestAds.get()
    // This early return leaves container and currentAd null, so onStart returns before playing,
    // and no finish call is made here.
    if (ad == null) {
      logger.ads(TAG, "Ads is not loaded!")
      return
    } else {
      val player = getPlayer(ad)
      if (player == null) {
        logger.ads(TAG, "Unsupported ad type $ad")
        return
      } else if (player == noFillAdPlayer) {
        noFillAdPlayer.fireNoFillAdTrack(ad.entity.url, ad.entity.adId)
        this.finish()
      }

      setContentView(R.layout.interstitial_ads)
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      supportActionBar?.hide()
      // Events are handled on the computation scheduler, so finish in handleInternalAdEvent is
      // called from that thread.
      compositeDisposable.add(
          internalEventSubject.observeOn(scheduler.computation(TAG))
              .subscribe(
                  { handleInternalAdEvent(it) },
                  { logger.ads(TAG, "Unable to handle internal event!") }
              )
      )

      currentPlayer = player
      currentAd = ad
      container = findViewById(R.id.interstitial_container)
    }
  }

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    DetectTouchUtils.activityOnTouch("com.belrorix.adkit", ev)
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Initialized at construction, before onCreate runs, even though it is declared further down.
   */
  private val compositeDisposable = CompositeDisposable()

  /**
   * super is not called, so the back key reaches only the player and never closes the activity by
   * itself.
   */
  override fun onBackPressed() {
    currentPlayer?.onBackPressed()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposing here stops internal events from reaching handleInternalAdEvent before the player
    // is destroyed.
    compositeDisposable.dispose()
    currentPlayer?.onDestroy()
  }

  override fun onPause() {
    super.onPause()
    currentPlayer?.pauseAdPlay()
    paused = true
  }

  override fun onResume() {
    super.onResume()
    if (paused) {
      paused = false
      currentPlayer?.resumeAdPlay()
    }
  }

  override fun onStart() {
    super.onStart()
    // Sent only on the first start of this instance and before the container check, so it goes out
    // even when no ad plays.
    if (!firstImpressionRecorded) {
      internalEventSubject.onNext(AdsVisible)
      firstImpressionRecorded = true
    }
    val local = container ?: return
    val ad = currentAd ?: return
    // Example: onStop sets paused to true, and the next onStart resumes instead of replaying;
    // onResume then finds paused false and does nothing.
    if (paused) {
      paused = false
      currentPlayer?.resumeAdPlay()
    } else {
      currentPlayer?.playAd(local, ad)
    }
  }

  override fun onStop() {
    super.onStop()
    // Passes whether onPause has already paused the player.
    currentPlayer?.stopAdPlay(StopReason.BACKGROUND, paused)
    paused = true
  }
}
