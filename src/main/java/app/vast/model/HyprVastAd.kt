/*
 * Holds one parsed video ad and answers the player's queries about it. VastAdParser builds it from
 * a JSON string whose Ad object is split into impressions, a Linear block, viewable impression
 * pairs and verifications, each handed to its own parser. The getters then filter the Linear
 * clicks and trackings by type or event and group URLs into maps keyed by event name, second or
 * type.
 */
package app.vast.model

import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONException
import org.json.JSONObject

internal class HyprVastAd(
    val impressions: List<Impression>,
    val linear: Linear,
    val viewableImpressions: List<KeyValuePair>,
    val adVerifications: List<AdVerification>
) {

    @SuppressWarnings("Detekt.TooGenericExceptionCaught")
    internal class VastAdParser {
        /**
         * Any exception, including malformed JSON or a missing Ad key, is logged and turned into
         * null, so callers of this method see no throw.
         */
        fun parseString(jsonString: String): HyprVastAd? =
            try {
                parseJsonObject(JSONObject(jsonString))
            } catch (e: Exception) {
                HyprMXLog.e("Exception parsing JSON vast ad $e")
                null
            }

        @Throws(JSONException::class)
        fun parseJsonObject(jsonObject: JSONObject?): HyprVastAd =
            jsonObject?.let {
                val adJsonObject = it.getJSONObject("Ad")
                HyprVastAd(
                    Impression.parser.parseList(adJsonObject.optJSONArray("Impressions")),
                    Linear.parser.parse(adJsonObject.opt("Linear") as JSONObject?),
                    KeyValuePair.parser.parseList(adJsonObject.optJSONArray("ViewableImpression")),
                    AdVerification.parser.parseList(adJsonObject.optJSONArray("AdVerifications")),
                )
            } ?: HyprVastAd(emptyList(), Linear(), emptyList(), emptyList())
    }

    companion object {
        val parser = VastAdParser()
    }

    fun getClickThroughUrl() =
        linear
            .videoClicks
            .find { it.type == "ClickThrough" && it.url.isNotBlank() }
            ?.url

    fun getClickTrackingUrls() =
        linear
            .videoClicks
            .filter { it.type == "ClickTracking" && it.url.isNotBlank() }
            .map { it.url }

    /**
     * Groups every non-progress tracking by event name in document order, e.g. two start entries
     * give start → [u1, u2]; blank URLs are dropped.
     */
    fun getProgressTrackingUrls(): Map<String, List<String>> =
        mutableMapOf<String, MutableList<String>>().apply {
            linear
                .trackings
                .asSequence()
                .filter { it.event != "progress" && it.url.isNotBlank() }
                .forEach {
                    this[it.event] = this[it.event]?.toMutableList()?.apply { add(it.url) } ?: arrayListOf(it.url)
                }
        }

    fun getImpressionUrls(): List<String> = impressions.map { it.url }

    /**
     * Keeps a verification only if at least one of its resources has a non-empty URL, apiFramework
     * omid and browserOptional set.
     */
    fun getOmidVerifications(): List<AdVerification> {
        return adVerifications.filter { verification ->
            verification.javascriptResources.any { resource ->
                resource.url.isNotEmpty() && resource.apiFramework == "omid" && resource.browserOptional
            }
        }
    }

    fun getVerificationNotExecutedUrls(): List<String> {
        val verificationUrls = mutableListOf<String>()
        for (verification in getOmidVerifications()) {
            // Substring match, so any event name containing verificationNotExecuted counts.
            val urls = verification.trackings.filter { tracking ->
                tracking.event.contains("verificationNotExecuted")
            }.map {
                it.url
            }
            verificationUrls.addAll(urls)
        }
        return verificationUrls
    }

    fun getProgressTrackingUrlsBySecond(): Map<Long, List<String>> =
        mutableMapOf<Long, MutableList<String>>().apply {
            linear.trackings
                .filter { it.event == "progress" && it.url.isNotBlank() }
                .forEach {
                    // Integer division buckets offsets by whole seconds: offsets 2500 and 2900
                    // both land under key 2.
                    val timeSeconds = (it.offset / 1000)
                    this[timeSeconds] = (this[timeSeconds]?.toMutableList()?.apply { add(it.url) } ?: arrayListOf(it.url))
                }
        }

    fun getSkipOffsetSeconds() = linear.skipOffset / 1000

    fun getViewableImpressionUrls(): Map<String, List<String>> =
        viewableImpressions.groupBy({ it.type }, { it.url })

    /**
     * True only when a skip offset is set and falls before the duration, e.g. skipOffset 5000 with
     * duration 30000; a zero offset means not skippable.
     */
    val isSkippable: Boolean
        get() = linear.skipOffset != 0L && linear.skipOffset < linear.duration
}
