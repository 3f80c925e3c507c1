package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView
import app.asset.cache.AdCacheStore
import app.asset.cache.CacheController
import app.asset.cache.CachedAssetLocator
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import app.initialization.engine.SafeWebView
import app.initialization.engine.ThankYouTimeoutAction
import app.initialization.engine.VastClickListener
import app.initialization.engine.VastCloseLambda
import app.initialization.engine.VastCompletionListener
import app.initialization.engine.VastPreparedListener
import app.initialization.engine.VideoErrorListener
import app.initialization.engine.ViewControllerModuleWrapper
import app.offer.model.BaseOffer
import app.offer.model.ViewingInfo
import app.overlay.LearnMoreButton
import app.overlay.SkipController
import app.overlay.VideoController
import app.tracking.ProgressReporter
import app.tracking.VastTrackingHandler
import app.vast.model.HyprVastAd
import com.hyprmx.android.sdk.analytics.AdProgressState
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.api.data.AssetCacheEntity
import com.hyprmx.android.sdk.network.NetworkResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tracking.VideoProgressTracker
import a.c.a.a.a.d.g as FriendlyObstructionPurpose

/**
 * A VAST video ad: the cached video with the overlay's countdown, the skip control once the skip
 * offset is reached and learn more to the click-through page; the VAST pixels, the measurement
 * session's events and the duration updates go out as it plays. At the end, the ad's page follows
 * as its end card.
 */
class HyprMXVastViewController internal constructor(
    activity: Activity,
    module: ViewControllerModuleWrapper
) : HyprMXBaseViewController(activity, module) {

    /** The VAST pixels of each player event. */
    inner class VastEvents internal constructor(private val handler: VastTrackingHandler?) {
        /** The video could not play. */
        fun onError() {
            // Only the error URLs are sent. With no handler or no "error" entry, nothing goes out.
            handler?.eventUrls?.get("error")?.let { handler.sendUrls(it) }
        }

        /** The ad's impression. */
        fun onImpression() {
            handler?.onImpression()
        }

        /** The creative is in view. */
        fun onCreativeView() {
            handler?.onCreativeView()
        }

        /** The ad is viewable. */
        fun onViewable() {
            handler?.onViewable()
        }
    }

    /** The ad's id. */
    @JvmField val adId: String = module.ad.id

    @JvmField val cacheController: CacheController = module.cacheController

    @JvmField val clientErrorController: ClientErrorControllerIf = module.clientErrorController

    /** The ad's cache entry: its VAST tag and its media file. */
    lateinit var cacheEntry: AssetCacheEntity

    /**
     * Starts without a handler, so every event does nothing until the VAST tag is parsed.
     */
    @JvmField var vastEvents: VastEvents = VastEvents(null)

    /** True once the video played to its end. */
    @JvmField var videoCompleted = false

    /** True once the video is prepared. */
    @JvmField var videoPrepared = false

    private var vastAd: HyprVastAd? = null
    private var tracking: VastTrackingHandler? = null
    private val videoView by lazy { VideoView(activity) }
    private val videoController by lazy { VideoController(activity, false) }
    /**
     * The skip offset is read once, on first use. addOverlay first touches it after vastAd is set.
     * With no ad or no offset it is 0.
     */
    private val skipController by lazy { SkipController(activity, (vastAd?.linear?.skipOffset ?: 0L).toInt(), threadAssert()) }
    private val learnMore by lazy { LearnMoreButton(activity, threadAssert()) }
    /**
     * A getter read on every use. It is null when the delegate is not a VideoProgressTracker, and
     * every tracker call is then skipped.
     */
    private val progressTracker get() = module.videoTrackingDelegate as? VideoProgressTracker
    private var progressJob: Job? = null
    private var endCard: SafeWebView? = null

    override fun onCreate() {
        super.onCreate()
        addToFront(videoView, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
        // Loading and parsing run in the coroutine, so onCreate returns with only the empty video
        // view in place.
        launch { play() }
    }

    private suspend fun play() {
        cacheEntry = cacheController.findAd(adId)
        // A missing tag URL, a failed request or a failed parse leaves vastAd null. The video
        // still plays, without pixels, learn more or a skip offset.
        vastAd = cacheEntry.url?.let { module.networkController.getRequest(it) }
            ?.let { it as? NetworkResponse.Success }
            ?.let { HyprVastAd.parser.parseString(it.value) }
        vastAd?.let { ad ->
            val handler = VastTrackingHandler(ad, module.networkController, threadAssert())
            tracking = handler
            vastEvents = VastEvents(handler)
            progressTracker?.addTracker(handler)
        }
        // The overlay goes on only after vastAd is set, because the skip offset and learn more
        // both read it.
        addOverlay()
        videoView.setOnPreparedListener(VastPreparedListener(this, videoView))
        videoView.setOnCompletionListener(VastCompletionListener(this))
        videoView.setOnErrorListener(VideoErrorListener(this))
        videoView.setOnClickListener(VastClickListener(this, videoView))
        // With no media URL the video ends at once as not completed, straight to the end card.
        val media = cacheEntry.mediaAssetURL ?: return endVideo(false)
        // The cached file is played when the cache store locates it. Otherwise, or when the
        // controller is not an AdCacheStore, the remote URL is played.
        val cached = (cacheController as? AdCacheStore)?.let {
            CachedAssetLocator(CachedAssetLocator.Dependencies(it), CachedAssetLocator.Variables(media, activity)).locate()
        }
        videoView.setVideoPath(cached ?: media)
    }

    private fun addOverlay() {
        addToFront(videoController, VideoController.createBottomLayoutParams(activity))
        addToFront(skipController, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            // 12 dp in from the top-left corner.
            setMargins(12.dp(activity), 12.dp(activity), 0, 0)
        })
        skipController.setSkipControllerListener(object : SkipController.SkipControllerListener {
            override fun skipControllerWillBecomeVisible() = Unit
            // Only reaching the skip offset is reported. The visibility callbacks do nothing.
            override fun didReachSkipOffset() = progressTracker?.onSkipAvailable() ?: Unit
            override fun skipControllerWillBecomeGone() = Unit
        })
        skipController.setOnClickListener {
            // A skip counts as not completed, so no end event and no AD_COMPLETE.
            progressTracker?.onSkip()
            endVideo(false)
        }
        // Learn more is added only when the ad has a click-through URL.
        vastAd?.getClickThroughUrl()?.let { url ->
            addToFront(learnMore, RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                setMargins(0, 0, 12.dp(activity), 100.dp(activity))
            })
            learnMore.visibility = View.VISIBLE
            learnMore.isClickable = true
            learnMore.setOnClickListener {
                // Click pixels go out and the video pauses before the click-through page opens.
                tracking?.let { it.sendUrls(it.clickTrackingUrls) }
                pauseVideo()
                module.activityResultListener.loadUrl(url)
            }
        }
    }

    /** The end card while it shows, else null. */
    fun endCardOrNull(): View? = endCard

    /** The end card's page. */
    fun endCardPage(): SafeWebView = endCard!!

    /** The viewing's duration updates follow the video's progress. */
    override suspend fun onViewingInfo(info: ViewingInfo) {
        super.onViewingInfo(info)
        // Each viewing adds a reporter, so its duration updates follow the same progress ticks as
        // the pixels.
        progressTracker?.addTracker(ProgressReporter(module.eventController, info.probability, info.token, info.viewingId, threadAssert()))
    }

    /** The video's measurement session starts on it, its overlay declared and its events reported. */
    private fun startMeasurement() {
        val ad = vastAd ?: return
        val session = module.sessionState ?: return
        // Without a parsed ad or a session, or if the session does not start, no video events or
        // obstructions are registered.
        if (!session.startSession(videoView, ad, "")) return
        session.createVideoEvents(1f, 0f)?.let { progressTracker?.addTracker(it) }
        session.registerObstruction(videoController, FriendlyObstructionPurpose.VIDEO_CONTROLS, null)
        session.registerObstruction(skipController, FriendlyObstructionPurpose.CLOSE_AD, null)
        // Learn more is declared only when it was added, which needs the same click-through URL.
        ad.getClickThroughUrl()?.let { session.registerObstruction(learnMore, FriendlyObstructionPurpose.OTHER, null) }
    }

    /** The prepared video starts its countdown and progress. */
    fun startProgress() {
        videoController.visibility = View.VISIBLE
        // The measurement session starts inside the job, so only once the video is prepared.
        progressJob = launch {
            startMeasurement()
            // last is the previous tick's position, so the skip control gets the milliseconds
            // since then. Positions 0, 1003, 2010 give steps 0, 1003, 1007.
            var last = 0
            while (isActive) {
                val position = videoView.currentPosition
                // Remaining time as duration minus position, e.g. 30000 − 12000 = 18000.
                videoController.setCountdown(videoView.duration - position)
                skipController.updateProgress(position, position - last)
                progressTracker?.onPlaybackProgress(videoView.duration.toLong(), position.toLong())
                last = position
                // Ticks once a second until the job is cancelled by endVideo, stopFailedVideo or
                // stopTracking.
                delay(1000)
            }
        }
    }

    /** Pauses the video. */
    fun pauseVideo() {
        videoView.pause()
        progressTracker?.onPause()
    }

    /** Plays the video. */
    fun playVideo() {
        videoView.start()
        progressTracker?.onResume()
    }

    /**
     * The video is over, played to its end or skipped: its overlay goes and the end card shows
     * with the close button.
     */
    fun endVideo(completed: Boolean) {
        // The loop stops first, so no tick reads the stopped video.
        progressJob?.cancel()
        videoView.stopPlayback()
        // Only a video played to its end reports its end and AD_COMPLETE.
        if (completed) {
            progressTracker?.onEnd()
            launch { adController().onAdProgressState(AdProgressState.AD_COMPLETE) }
        }
        // The video and its whole overlay leave the layout before the end card goes on top.
        listOf(videoView, videoController, skipController, learnMore).forEach { layout.removeView(it) }
        val page = SafeWebView(activity, null)
        endCard = page
        addToFront(page, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // The end card's page calls this controller through this interface name.
        page.addJavascriptInterface(this, "AndroidOfferViewerJavascriptInterface")
        (module.ad as? BaseOffer)?.url?.let { page.loadUrl(it) }
        launch { ThankYouTimeoutAction(this@HyprMXVastViewController)(this) }
        // The close button comes up with the end card, whether the video completed or was skipped.
        setClosable(true)
    }

    /** The video failed: it stops. */
    fun stopFailedVideo() {
        progressJob?.cancel()
        videoView.stopPlayback()
        // Hidden but left in the layout. No end card follows here.
        videoView.visibility = View.GONE
    }

    /** Stops the video and ends its tracking, before the ad closes. */
    suspend fun stopTracking(closing: Boolean) {
        progressJob?.cancel()
        // The tracker is closed only when the ad is closing. Otherwise only the progress loop
        // stops.
        if (closing) progressTracker?.close()
    }

    /** The end card did not load: the ad ends. */
    fun endAd() {
        launch { VastCloseLambda(this@HyprMXVastViewController)() }
    }

    override fun onDestroy() {
        // The measurement session ends before the end card is destroyed and the base teardown
        // runs.
        module.sessionState?.endSession()
        endCard?.destroy()
        super.onDestroy()
    }
}
