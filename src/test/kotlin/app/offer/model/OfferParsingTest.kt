/*
 * Parses offer JSON into one of three offer classes picked by "type", checks defaults for missing
 * fields, checks that malformed JSON gives a Failure and reports a parse error, and reads a VAST
 * ad given as JSON. The reported list collects error types from the reporter passed into every
 * parse. The parse helper casts to ParseSuccess, so any other result fails the calling test with a
 * cast exception.
 */
package app.offer.model

import app.image.cache.ErrorType
import app.image.cache.FetchResult
import app.ui.controls.WebTrafficHeader
import app.vast.model.HyprVastAd
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferParsingTest {
    private val reported = mutableListOf<ErrorType>()
    private val errors = object : ClientErrorControllerIf {
        override fun sendClientError(hyprMXErrorType: ErrorType, errorMessage: String, severity: Int) {
            reported += hyprMXErrorType
        }
    }

    private fun parse(json: String) = (Offer.parse(json, true, errors) as FetchResult.ParseSuccess).value

    @Test
    fun parsesTheThreeOfferKinds() {
        // Set first because a web offer without a URL gets "/embedded_offers/player" under this
        // base.
        HyprMXProperties.baseUrl = "http://localhost:1"
        val base = parse(
            """{"id":"1","type":"web","title":"T","reward_token":"r",
               "cancellation_dialog":{"message":"m","exit":"e","continue":"c"}}"""
        ) as BaseOffer
        assertEquals("http://localhost:1/embedded_offers/player", base.url)
        // No timeout or orientation fields are given, so these are defaults: 8 seconds, 1200 and
        // ANY.
        assertEquals(8, base.offerInitiationTimeoutInSeconds)
        assertEquals(1200, base.webviewTimeout)
        assertEquals(Orientation.ANY, base.allowedOrientation)
        assertEquals("c", base.cancellationDialog!!.continueText)

        val mraid = parse(
            """{"id":"2","type":"mraid","offer_initiation_timeout_in_seconds":5,
               "preload_player_url":"http://host/p","allowed_orientation":"landscape"}"""
        ) as MraidOffer
        // For an mraid offer the preload URL becomes url and the initiation timeout of 5 becomes
        // mraidPageLoad.
        assertEquals("http://host/p", mraid.url)
        assertEquals(5, mraid.mraidPageLoad)
        assertEquals(Orientation.LANDSCAPE, mraid.allowedOrientation)
        assertEquals("2", mraid.id)

        val webTraffic = parse(
            """{"id":"3","type":"web_traffic","skip_proscenium":true,
               "footer":{"text":"f","images":[{"image":{"portrait_url":"http://host/i.png","link":"http://l"}}]}}"""
        ) as WebTrafficOffer
        assertTrue(webTraffic.skipProscenium)
        // No header in the JSON gives the same header that fromJson(null) builds.
        assertEquals(WebTrafficHeader.fromJson(null), webTraffic.webTrafficHeader)
        assertEquals(webTraffic.webTrafficHeader.titleText, webTraffic.footer.text)
        // No width appears in the JSON, so 15 is the icon's default width.
        assertEquals(15, webTraffic.footer.icon1!!.width)
        assertEquals("http://l", webTraffic.footer.icon1!!.link)
        assertTrue(reported.isEmpty())
    }

    @Test
    fun badOfferJsonIsReportedAndABadUrlFallsBack() {
        // A web offer without an id and an unclosed object each give a Failure and one
        // parsing-failure report.
        assertTrue(Offer.parse("""{"type":"web"}""", true, errors) is FetchResult.Failure)
        assertTrue(Offer.parse("{", true, errors) is FetchResult.Failure)
        assertEquals(listOf(ErrorType.HYPRErrorTypeJSONParsingFailure, ErrorType.HYPRErrorTypeJSONParsingFailure), reported)

        reported.clear()
        HyprMXProperties.baseUrl = "http://localhost:2"
        // "nowhere" is not a usable URL, so url falls back to the player address under the base
        // URL and one parsing failure is reported, yet the parse still succeeds.
        val offer = parse("""{"id":"1","type":"web","catalog_frame_url":"nowhere"}""") as BaseOffer
        assertEquals("http://localhost:2/embedded_offers/player", offer.url)
        assertEquals(listOf(ErrorType.HYPRErrorTypeJSONParsingFailure), reported)
    }

    @Test
    fun readsTheVastAdGivenAsJson() {
        val ad = HyprVastAd.parser.parseString(
            """{"Ad":{"Impressions":[{"value":"http://h/imp"}],
              "Linear":{"Duration":30000,"skipoffset":5500,
                "MediaFile":{"value":"http://h/v.mp4","type":"video/mp4","width":640,"height":360},
                "Trackings":[{"event":"start","value":"http://h/start"},{"event":"start","value":" "},
                             {"event":"progress","value":"http://h/p1","offset":1999}],
                "VideoClicks":[{"type":"ClickThrough","value":"http://h/click"},{"type":"ClickTracking","value":"http://h/ct"}]},
              "ViewableImpression":[{"name":"Viewable","value":"http://h/view"}],
              "AdVerifications":[{"vendor":"v",
                "JavaScriptResources":[{"value":"http://h/omid.js","apiFramework":"omid","browserOptional":true}],
                "Trackings":[{"event":"verificationNotExecuted","value":"http://h/vne"}],
                "VerificationParameters":{"value":"params"}}]}}"""
        )!!
        assertEquals("http://h/click", ad.getClickThroughUrl())
        assertEquals(listOf("http://h/ct"), ad.getClickTrackingUrls())
        // The blank start value is dropped, leaving one URL, and the offset tracking is kept out
        // of this map.
        assertEquals(mapOf("start" to listOf("http://h/start")), ad.getProgressTrackingUrls())
        // Offset 1999 ms becomes key 1, so milliseconds are truncated to whole seconds rather than
        // rounded to 2.
        assertEquals(mapOf(1L to listOf("http://h/p1")), ad.getProgressTrackingUrlsBySecond())
        assertEquals(listOf("http://h/imp"), ad.getImpressionUrls())
        assertEquals(mapOf("Viewable" to listOf("http://h/view")), ad.getViewableImpressionUrls())
        // skipoffset 5500 ms likewise truncates to 5 seconds.
        assertEquals(5L, ad.getSkipOffsetSeconds())
        assertTrue(ad.isSkippable)
        assertEquals("http://h/v.mp4", ad.linear.mediaFile.url)
        assertEquals("params", ad.getOmidVerifications().single().verificationParameters)
        assertEquals(listOf("http://h/vne"), ad.getVerificationNotExecutedUrls())

        // Malformed JSON gives null rather than throwing.
        assertNull(HyprVastAd.parser.parseString("{"))
        // A Linear that is a string instead of an object also gives null.
        assertNull(HyprVastAd.parser.parseString("""{"Ad":{"Linear":"x"}}"""))
    }
}
