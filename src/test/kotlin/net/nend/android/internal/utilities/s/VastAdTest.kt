/*
 * Parses VAST documents built by vast() into VastAd and checks the URLs, offsets and error code it
 * extracts, as recorded by its errorReporter. vast() wraps a Linear block, LINEAR by default, in a
 * single InLine ad whose URLs sit inside CDATA sections with surrounding spaces. A further test
 * has VastErrorReporter.report request an error URL on a MockWebServer and checks how its macros
 * were filled in.
 */
package net.nend.android.internal.utilities.s

import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VastAdTest {
    /**
     * Tests vary only the version attribute and the Linear block.
     */
    private fun vast(version: String = "3.0", linear: String = LINEAR) = """
        <VAST version="$version">
          <Ad id="1">
            <InLine>
              <AdTitle>Title</AdTitle>
              <Error>
                <![CDATA[ http://host/error?c=[ERRORCODE] ]]>
              </Error>
              <Impression><![CDATA[ http://host/imp ]]></Impression>
              <Creatives>
                <Creative sequence="1">$linear</Creative>
              </Creatives>
            </InLine>
          </Ad>
        </VAST>
    """.trimIndent()

    @Test
    fun parsesAnIndentedVast30Document() {
        // The spaces around each CDATA URL are gone from the results, and the error URL keeps its
        // [ERRORCODE] macro unfilled.
        val ad = VastAd(vast())
        assertEquals(VastErrorCode.NONE, ad.errorReporter.errorCode)
        assertEquals("http://host/video.mp4", ad.mediaFileUrl)
        assertEquals("http://host/click", ad.videoClickThrough)
        assertEquals("http://host/imp", ad.impressionUrl)
        assertEquals("http://host/error?c=[ERRORCODE]", ad.errorUrl)
        assertEquals("http://host/complete", ad.completeTrackingUrl)
        assertEquals("http://host/progress", ad.progressTrackingUrl)
        // skipoffset 00:00:05 gives 5, and the progress offset 00:01:30 gives 60 + 30 = 90
        // seconds.
        assertEquals(5, ad.skipOffsetSeconds)
        assertEquals(90, ad.progressOffsetSeconds)
    }

    @Test
    fun aPercentageOffsetGivesMinusOne() {
        // A percentage offset is not turned into seconds and yields -1.
        assertEquals(-1, VastAd(vast(linear = LINEAR.replace("00:01:30", "10%"))).progressOffsetSeconds)
    }

    @Test
    fun recordsTheFirstErrorOfABadDocument() {
        // A truncated document gives a schema validation error, and version 4.0 gives the
        // unsupported-version code.
        assertEquals(VastErrorCode.VAST_SCHEMA_VALIDATION_ERROR, VastAd("<VAST version=\"3.0\"><Ad>").errorReporter.errorCode)
        assertEquals(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED, VastAd(vast(version = "4.0")).errorReporter.errorCode)
        // DOT_MATCHES_ALL lets the regex span the lines of the MediaFiles block, so the whole
        // block is removed.
        val noMedia = LINEAR.replace(Regex("<MediaFiles>.*</MediaFiles>", RegexOption.DOT_MATCHES_ALL), "")
        assertEquals(VastErrorCode.FILE_NOT_FOUND, VastAd(vast(linear = noMedia)).errorReporter.errorCode)
    }

    @Test
    fun reportsTheErrorCodeToTheErrorUrl() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            val url = server.url("/error").toString() + "?code=[ERRORCODE]&cb=[CACHEBUSTING]"
            VastErrorReporter.report(RuntimeEnvironment.getApplication(), url, VastErrorCode.FILE_NOT_FOUND)
            // [ERRORCODE] becomes 401 for FILE_NOT_FOUND and [CACHEBUSTING] becomes empty.
            assertEquals("/error?code=401&cb=", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        }
    }

    private companion object {
        /**
         * Tests change this text with string replacement, so "00:01:30" and the MediaFiles block
         * must each appear in it only once.
         */
        const val LINEAR = """
                  <Linear skipoffset="00:00:05">
                    <TrackingEvents>
                      <Tracking event="complete"><![CDATA[ http://host/complete ]]></Tracking>
                      <Tracking event="progress" offset="00:01:30"><![CDATA[ http://host/progress ]]></Tracking>
                    </TrackingEvents>
                    <VideoClicks><ClickThrough><![CDATA[ http://host/click ]]></ClickThrough></VideoClicks>
                    <MediaFiles>
                      <MediaFile type="video/mp4"><![CDATA[ http://host/video.mp4 ]]></MediaFile>
                    </MediaFiles>
                    <Icons><Icon><IconClicks><IconClickThrough>http://host/icon</IconClickThrough></IconClicks></Icon></Icons>
                  </Linear>"""
    }
}
