/*
 * Runs each ad type end to end under Robolectric. setUp serves ad pages, the VAST JSON and the
 * measurement script from a MockWebServer, and points HyprMXProperties.baseUrl at an
 * AdServiceStandIn that returns inventory(). show() initializes the SDK, loads a placement by
 * name, calls showAd and builds whichever activity Android was asked to start. The tests then
 * press views, fire VideoView shadow listeners and advance the main looper, and they compare the
 * strings the listener appended to heard. Page scripts drive each ad through JavaScript
 * interfaces, so most waits go through until(), which polls with settle() for up to ten seconds.
 */
package presentation

import adservice.AdServiceStandIn
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.provider.CalendarContract
import android.widget.Button
import android.widget.EditText
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import android.webkit.WebView
import a.c.a.a.a.d.b as MeasurementSession
import app.asset.cache.PreloadedMraidAd
import app.overlay.CloseButton
import app.overlay.LearnMoreButton
import app.overlay.SkipController
import app.overlay.VideoController
import com.hyprmx.android.R
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.activity.FooterView
import com.hyprmx.android.sdk.activity.HyprMXVideoPlayerActivity
import com.hyprmx.android.sdk.activity.WebTrafficHeaderView
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.core.HyprMXInitializationListener
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXProperties
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.TimeUnit
import shadows.ShadowScriptWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ads shown from the placement's showAd through the start's graph, the core script stand-in and the
 * ad screens, to what the app's listener hears.
 */
@RunWith(RobolectricTestRunner::class)
class ShowAdTest {
    /**
     * The application's shadow records started activities, and show() and several tests read them
     * from it.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val pages = MockWebServer()
    /**
     * The listener appends here while until() polls it, and a copy-on-write list lets reads and
     * appends overlap without a ConcurrentModificationException.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private lateinit var service: AdServiceStandIn
    /**
     * Set inside the dispatcher when /omsdk.js is requested; Volatile makes the write visible to
     * the polling in playVast.
     */
    @Volatile private var measurementScriptServed = false

    /**
     * Each callback becomes a fixed string, so a whole flow is checked with one list equality. For
     * example, the web ad ends as started, rewarded coins 5, closed finished=true.
     */
    private val listener = object : RewardedPlacementListener {
        override fun onAdAvailable(placement: Placement) { heard += "available" }
        override fun onAdNotAvailable(placement: Placement) { heard += "not available" }
        override fun onAdExpired(placement: Placement) { heard += "expired" }
        override fun onAdStarted(placement: Placement) { heard += "started" }
        override fun onAdClosed(placement: Placement, finished: Boolean) { heard += "closed finished=$finished" }
        override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { heard += "error $hyprMXError" }
        override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) { heard += "rewarded $rewardName $rewardValue" }
    }

    /** The ad's page: ready at once, then what the test's script says. */
    private fun page(script: String) =
        "<html><body><script>AndroidOfferViewerJavascriptInterface.pageReady();$script</script></body></html>"

    @Before
    fun setUp() {
        // Matching ignores the query string, so any parameters the SDK appends don't change the
        // body. Paths with no case of their own, such as /landing, /site1 and /endcard.html, get a
        // plain page. service is read only when a request arrives, which is after setUp has
        // assigned it.
        pages.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore('?')) {
                "/web.html" -> MockResponse().setBody(page("AndroidOfferViewerJavascriptInterface.payoutComplete();AndroidOfferViewerJavascriptInterface.adDidComplete();"))
                "/mraid.html" -> MockResponse().setBody(page(
                    "mraidJSInterface.setOrientationProperties(false, 'landscape');mraidJSInterface.useCustomClose(true);" +
                        "mraidJSInterface.open('${pages.url("/landing")}');mraidJSInterface.playVideo('${pages.url("/clip.mp4")}');" +
                        "mraidJSInterface.createCalendarEvent('{\"description\":\"Sale\",\"start\":\"2030-01-02T10:00:00-00:00\"}');" +
                        "mraidJSInterface.storePicture('${pages.url("/missing.png")}');mraidJSInterface.close();"))
                "/traffic.html" -> MockResponse().setBody(page("AndroidOfferViewerJavascriptInterface.startWebtraffic(JSON.stringify(" +
                    "{viewing_id:'v1',completion_url:'${service.baseUrl()}/events/traffic',minimum_visit_time_in_seconds:1," +
                    "maximum_page_load_wait_time_in_seconds:2,urls:[{url:'${pages.url("/site1")}'},{url:'${pages.url("/site2")}'}]}));"))
                "/preloaded.html" -> MockResponse().setBody(page("setTimeout(function () {AndroidOfferViewerJavascriptInterface.payoutComplete();" +
                    "AndroidOfferViewerJavascriptInterface.adDidComplete();mraidJSInterface.close();}, 1000);"))
                "/listening.html" -> MockResponse().setBody(page("var heard = [];window.addEventListener('hyprAdPresentationChanged', function (e) {" +
                    "heard.push(e.detail);if (heard.join().indexOf('app_paused,app_resumed') >= 0) {" +
                    "AndroidOfferViewerJavascriptInterface.payoutComplete();AndroidOfferViewerJavascriptInterface.adDidComplete();" +
                    "AndroidOfferViewerJavascriptInterface.closeAd();}});"))
                "/never-ready.html" -> MockResponse().setBody("<html><body></body></html>")
                "/measured.html" -> MockResponse().setBody(page("AndroidOfferViewerJavascriptInterface.startOMSession('{\"customReferenceData\":\"ref\"}');" +
                    "AndroidOfferViewerJavascriptInterface.endOMSession();"))
                "/omsdk.js" -> MockResponse().setBody("var omid = {};").also { measurementScriptServed = true }
                "/vast.json" -> MockResponse().setBody(vastJson())
                else -> MockResponse().setBody("<html><body>page</body></html>")
            }
        }
        // Started before inventory() is built, so every URL embedded in it points at this server.
        pages.start()
        // sessions is shared static state, and clearing it keeps sessions from an earlier test out
        // of the single() checks.
        MeasurementSession.sessions.clear()
        // Registers 100_000 total, free and available blocks for the data directory, so
        // Robolectric's StatFs reports non-zero space there.
        ShadowStatFs.registerStats(Environment.getDataDirectory().path, 100_000, 100_000, 100_000)
        service = AdServiceStandIn(inventory(), "")
        // Every SDK request for inventory and events goes to the service from here on.
        HyprMXProperties.baseUrl = service.baseUrl()
    }

    @After
    fun tearDown() {
        // Both servers close after each test, so the next test gets new ones with empty request
        // logs.
        service.close()
        pages.shutdown()
    }

    /**
     * Duration and skipoffset are in milliseconds: 10 s and 5 s. The tracking URLs all sit under
     * /pixel/, which is how pixels() picks them out.
     */
    private fun vastJson() = """{"Ad":{"Impressions":[{"value":"${pages.url("/pixel/impression")}"}],
        "Linear":{"Duration":10000,"skipoffset":5000,
          "Trackings":[{"event":"start","value":"${pages.url("/pixel/start")}"},{"event":"complete","value":"${pages.url("/pixel/complete")}"}],
          "VideoClicks":[{"type":"ClickThrough","value":"${pages.url("/landing")}"},{"type":"ClickTracking","value":"${pages.url("/pixel/click")}"}]}}}"""

    /**
     * Tests look placements up by name, so the order of the ids doesn't matter. The 13 to 99
     * bounds of the form produce the error text asserted later. The empty offers list of placement
     * 7 gives NO_FILL. The durationUpdate endpoint is the one the progress test expects a PUT to,
     * and the measurement url is the script that sets measurementScriptServed.
     */
    private fun inventory() = """{"endpoints":{"completion":"/events/completion","durationUpdate":"/events/duration"},
        "measurement":{"url":"${pages.url("/omsdk.js")}","partner":"partner","version":"1.0"},"placements":[
        {"id":1,"name":"web","type":"rewarded","offers":[{"id":"w1","type":"web","url":"${pages.url("/web.html")}","reward_name":"coins","reward_amount":5}]},
        {"id":2,"name":"mraid","type":"interstitial","offers":[{"id":"m1","type":"mraid","url":"${pages.url("/mraid.html")}"}]},
        {"id":3,"name":"traffic","type":"interstitial","offers":[{"id":"t1","type":"web_traffic","url":"${pages.url("/traffic.html")}"}]},
        {"id":4,"name":"vast","type":"interstitial","offers":[{"id":"v1","type":"vast","vast_url":"${pages.url("/vast.json")}","media_url":"${pages.url("/video.mp4")}","url":"${pages.url("/endcard.html")}","duration_update_probability":1}]},
        {"id":5,"name":"form","type":"interstitial","offers":[{"id":"f1","type":"web","url":"${pages.url("/web.html")}",
            "required_info":[{"Type":"NaturalNumber","Title":"Age","Name":"age","min":13,"max":99}]}]},
        {"id":6,"name":"slow","type":"interstitial","offers":[{"id":"s1","type":"web","url":"${pages.url("/never-ready.html")}"}]},
        {"id":7,"name":"empty","type":"interstitial","offers":[]},
        {"id":8,"name":"measured","type":"interstitial","offers":[{"id":"o1","type":"web","url":"${pages.url("/measured.html")}"}]},
        {"id":10,"name":"listening","type":"rewarded","offers":[{"id":"l1","type":"web","url":"${pages.url("/listening.html")}","reward_name":"coins","reward_amount":2}]},
        {"id":9,"name":"preloaded","type":"rewarded","offers":[{"id":"p1","type":"mraid","preload":true,"url":"${pages.url("/preloaded.html")}","reward_name":"gems","reward_amount":3}]}]}"""

    /**
     * Five rounds of waiting for the script WebView to go idle and then sleeping 30 ms give work
     * that passes between the script and other threads several chances to finish.
     */
    private fun settle() {
        repeat(5) {
            ShadowScriptWebView.awaitIdle()
            Thread.sleep(30)
        }
    }

    /**
     * The condition is checked before any settling, so a condition that already holds returns at
     * once. The timeout message includes heard, to show how far the flow got.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; heard $heard" }
            settle()
        }
    }

    /** Initializes, loads the placement's ad and shows it; gives the activity Android was asked to start. */
    private fun show(name: String): Activity? {
        // Written by the initialization callback and read by the until() condition below.
        var state = "initializing"
        HyprMX.initialize(context, "distributor", "user", ConsentStatus.CONSENT_GIVEN, object : HyprMXInitializationListener {
            override fun setInitializationComplete() { state = "complete" }
            override fun setInitializationFailed() { state = "failed" }
        })
        until("initialization") { state != "initializing" }
        // A setInitializationFailed callback also ends the wait, but this assertion then fails the
        // test.
        assertEquals(HyprMXState.INITIALIZATION_COMPLETE, HyprMX.getInitializationState())
        val placement = HyprMX.getPlacement(name).setPlacementListener(listener)
        placement.loadAd()
        until("load") { heard.isNotEmpty() }
        // The load result is the first thing heard. Clearing it makes each test's expected list
        // begin with what showAd causes.
        heard.clear()
        placement.showAd()
        settle()
        // Returns null when showAd started no activity, which is the case for the empty placement.
        val intent = shadowOf(context as android.app.Application).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        started += controller
        return controller.setup().get()
    }

    /**
     * Declared below show() but initialized when the test instance is built, which is before any
     * show() call.
     */
    private val started = mutableListOf<ActivityController<Activity>>()

    private inline fun <reified T : View> Activity.find(): List<T> =
        views(window.decorView).filterIsInstance<T>()

    /**
     * Depth-first walk that includes the root view itself, so find() also matches the decor view.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun aWebAdIsShownThenClosedFinishedWithItsReward() {
        val activity = show("web") as HyprMXOfferViewerActivity
        until("page") { heard.contains("started") }
        // Exactly one close button must be visible. finished=true follows because the page called
        // payoutComplete and adDidComplete before the close.
        activity.find<CloseButton>().single { it.visibility == View.VISIBLE }.performClick()
        until("close") { heard.any { it.startsWith("closed") } }
        assertTrue(activity.isFinishing)
        assertEquals(listOf("started", "rewarded coins 5", "closed finished=true"), heard)
    }

    /**
     * Takes as many recorded requests as the server has counted and keeps the /pixel/ paths.
     */
    private fun pixels() = (0 until pages.requestCount).map { pages.takeRequest().path!! }.filter { it.startsWith("/pixel/") }

    @Test
    fun aVastVideoPlaysToItsEndWithCountdownSkipLearnMoreAndPixels() {
        val activity = show("vast") as HyprMXOfferViewerActivity
        val video = activity.find<VideoView>().single()
        until("video") { shadowOf(video).videoPath != null }
        shadowOf(video).setDuration(10_000)
        // The shadow never prepares on its own, so the test fires the player's registered
        // onPrepared to start playback.
        shadowOf(video).onPreparedListener.onPrepared(null)
        settle()
        // The 10_000 ms duration shows as 00:10 and the skip control is not yet clickable.
        assertEquals("00:10", activity.findViewById<TextView>(R.id.hyprmx_video_controller_countdown_view)!!.text.toString())
        val skip = activity.find<SkipController>().single()
        assertTrue(!skip.isClickable)
        video.seekTo(6_000)
        // Advancing the paused main looper one second lets the periodic progress update run.
        // 10_000 minus 6_000 shows 00:04, and 6 s is past the 5 s skipoffset, so skip becomes
        // clickable.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("00:04", activity.findViewById<TextView>(R.id.hyprmx_video_controller_countdown_view)!!.text.toString())
        assertTrue(skip.isClickable)
        activity.find<LearnMoreButton>().single().performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(context as android.app.Application).nextStartedActivity.action)
        shadowOf(video).onCompletionListener.onCompletion(null)
        settle()
        // After completion the VideoView is gone from the hierarchy, and the close button that
        // appears is pressed next.
        assertTrue(activity.find<VideoView>().isEmpty())
        activity.find<CloseButton>().single { it.visibility == View.VISIBLE }.performClick()
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "closed finished=true"), heard)
        until("pixels") { pixels().containsAll(listOf("/pixel/impression", "/pixel/start", "/pixel/click", "/pixel/complete")) }
    }

    @Test
    fun aPageStartsAndEndsItsMeasurementSessionOnTheAdsWebView() {
        val activity = show("measured") as HyprMXOfferViewerActivity
        // Waits for exactly one session whose events are exactly a start followed by a finish.
        until("session") { MeasurementSession.sessions.singleOrNull()?.e_3?.events == listOf("sessionStart", "sessionFinish") }
        val session = MeasurementSession.sessions.single()
        // The session's ad view must be one of the WebViews in the ad's activity.
        assertTrue(session.adView in activity.find<WebView>())
        assertEquals("ref", session.context.customReferenceData)
    }

    /** Shows the VAST ad and plays its video from prepared to the given position. */
    private fun playVast(position: Int): Pair<Activity, VideoView> {
        val activity = show("vast")!!
        val video = activity.find<VideoView>().single()
        // Waits for the measurement script fetch as well as the video path, so the script has been
        // served before playback begins.
        until("video and measurement script") { shadowOf(video).videoPath != null && measurementScriptServed }
        settle()
        shadowOf(video).setDuration(10_000)
        shadowOf(video).onPreparedListener.onPrepared(null)
        // One second of looper time after prepare and again after the seek lets the progress
        // updates for each position run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        video.seekTo(position)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return activity to video
    }

    @Test
    fun aVastVideoIsMeasuredOnItsViewWithItsOverlayUntilTheScreenCloses() {
        // 6_000 of 10_000 ms passes the first quartile at 2_500 and the midpoint at 5_000 but not
        // the third quartile at 7_500. Completion then adds complete, which is why the expected
        // events skip thirdQuartile.
        val (activity, video) = playVast(6_000)
        val session = MeasurementSession.sessions.single()
        assertEquals(video, session.adView)
        // Exactly the three overlay views are registered with the session as obstructions, and no
        // other views.
        assertEquals(setOf<View>(activity.find<VideoController>().single(), activity.find<SkipController>().single(),
            activity.find<LearnMoreButton>().single()), session.obstructions.keys)
        shadowOf(video).onCompletionListener.onCompletion(null)
        settle()
        activity.find<CloseButton>().single { it.visibility == View.VISIBLE }.performClick()
        until("close") { heard.any { it.startsWith("closed") } }
        // The event list is checked only after the activity's controller has been destroyed.
        started.single().destroy()
        assertEquals(listOf("sessionStart", "start", "firstQuartile", "midpoint", "complete", "sessionFinish"), session.e_3.events)
    }

    @Test
    fun aVastVideosProgressGoesToTheDurationUpdateEndpoint() {
        playVast(2_000)
        // The PUT path carries the viewing id, and 2_000 ms of playback is expected to show up as
        // a duration of "2" in the body.
        until("duration update") { service.requests().any { it.startsWith("PUT /events/duration/viewing-v1-") && it.contains("\"duration\":\"2\"") } }
    }

    @Test
    fun aWebTrafficVisitGoesThroughItsSitesUnderHeaderAndFooter() {
        val activity = show("traffic") as HyprMXOfferViewerActivity
        val header = activity.find<WebTrafficHeaderView>().single()
        assertEquals(1, activity.find<FooterView>().size)
        // The page count reads 1/2 and the countdown is shown while the first of the two sites
        // loads.
        until("first site") { header.pageCountView.text.toString() == "1/2" && header.countDownView.visibility == View.VISIBLE }
        // The one-second minimum visit time from the page's script has to pass before next is
        // pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        settle()
        header.nextButton.performClick()
        until("second site") { header.pageCountView.text.toString() == "2/2" }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        settle()
        // The finish button is visible only once the last site's visit time has passed.
        assertEquals(View.VISIBLE, header.finishButton.visibility)
        header.finishButton.performClick()
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "closed finished=true"), heard)
        // The completion_url from the script is on the service, and its POST carries the
        // viewing_id v1.
        assertTrue(service.requests().any { it.startsWith("POST /events/traffic") && it.contains("v1") })
        // The two sites were requested in the order listed in the script.
        assertEquals(listOf("/site1", "/site2"), (0 until pages.requestCount).map { pages.takeRequest().path!! }.filter { it.startsWith("/site") })
    }

    @Test
    fun theRequiredInformationFormTakesOnlyValidAnswersBeforeTheAd() {
        val form = show("form") as HyprMXRequiredInformationActivity
        val age = form.find<EditText>().single()
        val submit = form.find<Button>().single { it.text == form.getString(R.string.hyprmx_required_info_submit) }
        // 8 is below the minimum of 13, so submit leaves the form open and shows the range
        // message.
        age.setText("8")
        submit.performClick()
        assertTrue(!form.isFinishing)
        assertTrue(form.find<TextView>().any { it.text == "Please enter a number between 13 and 99." })
        age.setText("30")
        submit.performClick()
        // 30 is within range, so the form finishes and the offer viewer is the next activity
        // started.
        assertTrue(form.isFinishing)
        settle()
        val next = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(HyprMXOfferViewerActivity::class.java.name, next.component!!.className)
        until("ad") { heard.contains("started") }
    }

    @Test
    fun anMraidPageCommandsTheScreen() {
        // The script forces landscape, hides the close button with useCustomClose, and asks for a
        // link, a video, a calendar event and a picture. It then calls close() without any payout,
        // so the ad closes unfinished.
        val activity = show("mraid") as HyprMXOfferViewerActivity
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.find<CloseButton>().none { it.visibility == View.VISIBLE })
        val app = shadowOf(context as android.app.Application)
        // Drains the queue of started intents, reducing each to its component class, else its
        // data, else its action. The missing picture adds nothing to the expected set.
        val asked = generateSequence { app.nextStartedActivity }.map { it.component?.className ?: it.dataString ?: it.action }.toSet()
        assertEquals(setOf(pages.url("/landing").toString(), HyprMXVideoPlayerActivity::class.java.name, CalendarContract.Events.CONTENT_URI.toString()), asked)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("started", "closed finished=false"), heard)
    }

    @Test
    fun aPageHearsTheAppGoToTheBackgroundAndComeBack() {
        show("listening")
        until("page") { heard.contains("started") }
        // Pausing and resuming the controller makes the page receive app_paused and then
        // app_resumed. Only then does its listener pay out and close.
        started.single().pause().resume()
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "rewarded coins 2", "closed finished=true"), heard)
    }

    @Test
    fun aPreloadedMraidAdIsShownFromTheViewItsPageWasLoadedIntoAtLoadTime() {
        val activity = show("preloaded") as HyprMXOfferViewerActivity
        // The ad's view must be the PreloadedMraidAd that loaded its page at load time.
        activity.find<PreloadedMraidAd>().single()
        // The page finishes from a 1000 ms setTimeout, so a second of looper time is advanced
        // before waiting.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "rewarded gems 3", "closed finished=true"), heard)
        // Only one .html request was made, so showing the ad did not fetch the page again.
        assertEquals(listOf("/preloaded.html"), (0 until pages.requestCount).map { pages.takeRequest().path!! }.filter { it.endsWith(".html") })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theInAdPlayerCountsDownAndEndsWithItsVideo() {
        val url = pages.url("/clip.mp4").toString()
        val player = Robolectric.buildActivity(HyprMXVideoPlayerActivity::class.java,
            Intent(context, HyprMXVideoPlayerActivity::class.java).putExtra(HyprMXVideoPlayerActivity.URL, url)).setup().get()
        settle()
        val video = player.find<VideoView>().single()
        assertEquals(url, shadowOf(video).videoURIString)
        shadowOf(video).setDuration(5_000)
        video.seekTo(2_000)
        // Duration 5_000 with position 2_000 counts down to 00:03 after 200 ms of looper time.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals("00:03", player.find<VideoController>().single().findViewById<TextView>(R.id.hyprmx_video_controller_countdown_view)!!.text.toString())
        shadowOf(video).onCompletionListener.onCompletion(null)
        settle()
        // Completion of the video finishes the player activity itself.
        assertTrue(player.isFinishing)
    }

    @Test
    fun aVideoThatFailsClosesTheAdUnfinished() {
        val activity = show("vast") as HyprMXOfferViewerActivity
        val video = activity.find<VideoView>().single()
        until("video") { shadowOf(video).videoPath != null }
        // A player error before any completion ends the ad with finished=false.
        shadowOf(video).onErrorListener.onError(null, 1, 0)
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "closed finished=false"), heard)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPageThatNeverGetsReadyClosesTheAdWhenItsTimeIsUp() {
        val activity = show("slow") as HyprMXOfferViewerActivity
        until("page") { heard.contains("started") }
        // The page never calls pageReady. Not closing after seven seconds of looper time but
        // closing after one more second places the timeout between seven and eight seconds.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertTrue(!activity.isFinishing)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        until("close") { heard.any { it.startsWith("closed") } }
        assertEquals(listOf("started", "closed finished=false"), heard)
    }

    @Test
    fun goingOfflineShowsTheNoNetworkDialogWhoseOkClosesTheAd() {
        val activity = show("web") as HyprMXOfferViewerActivity
        until("page") { heard.contains("started") }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Every registered network callback is told the active network is lost, and that raises
        // the no-network dialog.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's negative button is the OK that closes the ad.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        until("close") { heard.any { it.startsWith("closed") } }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPlacementWithNoAdLoadedTellsItsListenerSo() {
        // No activity is started, so show() returns null. The listener hears NO_FILL as a display
        // error and then an unfinished close.
        assertEquals(null, show("empty"))
        until("no ad") { heard.isNotEmpty() }
        assertEquals(listOf("error NO_FILL", "closed finished=false"), heard)
    }
}
