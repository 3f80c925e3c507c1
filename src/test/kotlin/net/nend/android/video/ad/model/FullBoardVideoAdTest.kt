/*
 * Checks FullBoardVideoAd.fromJson against JSON that wraps either a VAST XML document or an MRAID
 * URL, then copies the built ad through an Android Parcel and compares fields. vast() and
 * vastJson() build the VAST input, and their parameters let a test swap the version or drop the
 * companion HTML. mraidJson() builds the MRAID input with a skip offset. throughParcel() writes
 * the ad out and reads it back through CREATOR. The failure tests check the error code and the
 * error URL that each exception carries.
 */
package net.nend.android.video.ad.model

import android.os.Parcel
import net.nend.android.internal.utilities.s.VastAd
import net.nend.android.internal.utilities.s.VastErrorCode
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import net.nend.android.video.exception.VastException
import net.nend.android.video.exception.VideoAdException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullBoardVideoAdTest {
    /**
     * Defaults give a version 3.0 document with one linear creative, whose skipoffset 00:00:07 is
     * asserted as 7, and a companion holding both a PNG StaticResource and an HTML resource. The
     * Error URL keeps its [ERRORCODE] macro, and the tests expect it back unexpanded on
     * VastException.
     */
    private fun vast(version: String = "3.0", html: String = "<HTMLResource><![CDATA[<p>end</p>]]></HTMLResource>") = """
        <VAST version="$version"><Ad id="1"><InLine>
          <Error><![CDATA[http://host/error?c=[ERRORCODE]]]></Error>
          <Creatives>
            <Creative sequence="1"><Linear skipoffset="00:00:07">
              <VideoClicks><ClickThrough>http://host/click</ClickThrough></VideoClicks>
              <MediaFiles><MediaFile type="video/mp4">http://host/video.mp4</MediaFile></MediaFiles>
              <Icons><Icon><IconClicks><IconClickThrough>http://host/icon</IconClickThrough></IconClicks></Icon></Icons>
            </Linear></Creative>
            <Creative sequence="2"><CompanionAds><Companion>
              <StaticResource creativeType="image/png">http://host/end.png</StaticResource>$html
            </Companion></CompanionAds></Creative>
          </Creatives>
        </InLine></Ad></VAST>""".trimIndent()

    /**
     * The single asset URL here is what the parcel round trip must return as the assets array.
     */
    private fun vastJson(xml: String = vast()) = JSONObject().put("adType", "VAST").put("adm", xml)
        .put("assets", JSONArray().put("http://host/a.png"))

    /**
     * skipOffset sits inside the interstitial object, and it becomes the ad's skipOffset of 3.
     */
    private fun mraidJson(adm: String) = JSONObject().put("adType", "MRAID").put("adm", adm)
        .put("interstitial", JSONObject().put("skipOffset", 3))

    private fun throughParcel(ad: FullBoardVideoAd): FullBoardVideoAd {
        val parcel = Parcel.obtain()
        ad.writeToParcel(parcel, 0)
        // Rewinds to the start so that createFromParcel reads the bytes writeToParcel just wrote,
        // not from the end of the data.
        parcel.setDataPosition(0)
        // The Parcel is recycled only after the copy has been fully read from it.
        return FullBoardVideoAd.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun buildsVastAndMraidAdsFromJsonAndThroughAParcel() {
        val vast = FullBoardVideoAd.fromJson(vastJson())
        assertEquals(VastAd.AdType.VAST, vast.adFormat)
        assertEquals("http://host/video.mp4", vast.videoUrl)
        assertEquals(7, vast.skipOffset)
        assertEquals("<p>end</p>", vast.companionHtmlSource)
        assertEquals("http://host/end.png", vast.resourceUrl)
        // resourceUrl keeps the PNG while resourcePath ends in .html, so the path follows the
        // companion HTML rather than the static image.
        assertTrue(vast.resourcePath.endsWith(".html"))
        // A freshly parsed VAST ad is expected to be available but not yet playable, while the
        // MRAID ad below is both.
        assertFalse(vast.isPlayable)
        assertTrue(vast.isAvailable)
        val vastCopy = throughParcel(vast)
        assertEquals(VastAd.AdType.VAST, vastCopy.adFormat)
        assertEquals(vast.videoUrl, vastCopy.videoUrl)
        assertEquals(vast.resourceUrl, vastCopy.resourceUrl)
        assertEquals(vast.resourcePath, vastCopy.resourcePath)
        assertArrayEquals(arrayOf("http://host/a.png"), vastCopy.assets)
        assertEquals(7, vastCopy.skipOffset)

        val mraid = FullBoardVideoAd.fromJson(mraidJson("http://host/ad.html"))
        assertEquals("http://host/ad.html", mraid.markup)
        assertEquals(3, mraid.skipOffset)
        assertTrue(mraid.isPlayable)
        assertTrue(mraid.isAvailable)
        // The click URL is set after parsing, so this checks that a value added later also
        // survives the parcel.
        mraid.setClickUrl("k", "http://host/lp")
        val mraidCopy = throughParcel(mraid)
        assertEquals(VastAd.AdType.MRAID, mraidCopy.adFormat)
        assertEquals("http://host/ad.html", mraidCopy.markup)
        assertEquals("http://host/lp", mraidCopy.clickUrl)
        assertEquals(3, mraidCopy.skipOffset)
        assertTrue(mraidCopy.isPlayable)
    }

    @Test
    fun rejectsMraidMarkupThatIsNotAUrl() {
        // Markup that is not a URL is rejected at parse time with INVALID_AD_DATA as the
        // exception's code.
        val e = assertThrows(VideoAdException::class.java) { FullBoardVideoAd.fromJson(mraidJson("<html></html>")) }
        assertEquals(NendVideoAdClientError.INVALID_AD_DATA.code, e.code)
    }

    @Test
    fun rejectsVastDocumentsWithAnErrorCodeOrNoCompanionHtml() {
        // Version 4.0 yields VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED.
        val version = assertThrows(VastException::class.java) { FullBoardVideoAd.fromJson(vastJson(vast(version = "4.0"))) }
        assertEquals(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED, version.errorCode)
        assertEquals("http://host/error?c=[ERRORCODE]", version.errorUrl)
        // With html empty only the PNG StaticResource is left, and that alone gives
        // CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE. Both failures still carry the
        // document's Error URL.
        val companion = assertThrows(VastException::class.java) { FullBoardVideoAd.fromJson(vastJson(vast(html = ""))) }
        assertEquals(VastErrorCode.CANNOT_FIND_COMPANION_RESOURCE_WITH_SUPPORTED_TYPE, companion.errorCode)
        assertEquals("http://host/error?c=[ERRORCODE]", companion.errorUrl)
    }
}
