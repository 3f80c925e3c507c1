package app.initialization.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import app.image.cache.PermissionUtils
import app.measurement.OmAdSession
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.net.URLEncoder
import org.json.JSONObject
import a.c.a.a.a.d.b as AdSession
import a.c.a.a.a.d.f as CreativeType
import a.c.a.a.a.d.g as FriendlyObstructionPurpose
import a.c.a.a.a.d.h as ImpressionType
import a.c.a.a.a.d.i as Owner

/**
 * The string form of the value under name, or null when it is absent or JSON null. Objects and
 * arrays come back as their JSON text.
 */
fun JSONObject.getJsonString(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * A colour given as hex digits with or without a leading '#', e.g. "527FBD" or "#80527FBD".
 * Anything else is logged and gives transparent.
 */
fun String.hexToColor(): Int = try {
    // parseColor needs the '#'. Six digits give opaque RGB and eight give ARGB. For example,
    // "80527FBD" has alpha 0x80 = 128, which is about half transparent.
    Color.parseColor(if (startsWith("#")) this else "#$this")
} catch (e: IllegalArgumentException) {
    // Also reached for an empty string, because "#" alone does not parse.
    HyprMXLog.e("Invalid colour: $this")
    Color.TRANSPARENT
}

fun String.isValidUrl(): Boolean = URLUtil.isValidUrl(this)

/**
 * Hands the WebView's page events to its listener.
 */
open class AdWebViewClient : WebViewClient() {
    var listener: AdWebViewClientListener? = null

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listener?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        listener?.onPageFinished(url)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        listener?.onPageCommitVisible(view)
    }

    // With no listener this returns false, so the WebView loads the URL itself.
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        listener?.shouldOverrideUrlLoading(view, url) ?: false

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        listener?.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Handled only when a listener is there to drop the view.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning false lets the system end the app, as it does for any unhandled render crash.
        // Returning true says the dead view has been dealt with.
        val listener = listener ?: return false
        listener.onRenderProcessGone(view)
        return true
    }

    companion object {
        /**
         * The client of one ad's page; its log lines name the ad it shows.
         */
        fun create(requestIdentifier: String, placementName: String?, offerType: String): AdWebViewClient =
            AdWebViewClient().also {
                HyprMXLog.d("Page client for the $offerType ad of $placementName ($requestIdentifier)")
            }
    }

    interface AdWebViewClientListener {
        fun onPageStarted(view: WebView, url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
        /**
         * With these defaults a listener has to implement only the first three callbacks. By
         * default a URL is never taken over.
         */
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false
        fun onPageCommitVisible(view: WebView) {}
        fun onRenderProcessGone(view: WebView) {}

        /**
         * Helpers shared by the ad screens and the bridges.
         */
        object DispatchResult {
            /** Density-independent pixels to pixels. */
            fun Int.dp(context: Context): Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), context.resources.displayMetrics).toInt()

            /** A page the ad's WebView must not show: any scheme other than web, about and script. */
            fun shouldBlockUrl(context: Context, url: String): Boolean {
                // A URL with no scheme is checked as the empty scheme.
                val blocked = !PermissionUtils.isSupportedScheme(Uri.parse(url).scheme ?: "")
                if (blocked) HyprMXLog.d("Blocking $url in ${context.packageName}")
                return blocked
            }

            /** Copies every entry of source into target; on the same key source wins. */
            fun merge(target: JSONObject, source: JSONObject): JSONObject {
                // target is changed in place and is also returned.
                source.keys().forEach { target.put(it, source.get(it)) }
                return target
            }

            /* Measurement sessions: argument checks throw IllegalArgumentException with the message. */

            fun validateNotNull(value: Any?, message: String) {
                if (value == null) throw IllegalArgumentException(message)
            }

            fun validateNotEmpty(value: String?, message: String) {
                if (value.isNullOrEmpty()) throw IllegalArgumentException(message)
            }

            fun validateMaxLength(value: String, maxLength: Int, message: String) {
                // Length counts UTF-16 units, so a character outside the basic plane counts as
                // two.
                if (value.length > maxLength) throw IllegalArgumentException(message)
            }

            /**
             * Impressions need an owner; the page must own the impression of an HTML creative and
             * of an impression type it defines.
             */
            fun validateOwners(impressionOwner: Owner, creativeType: CreativeType?, impressionType: ImpressionType?) {
                // NONE is rejected for every creative, before the ownership rule below is checked.
                if (impressionOwner == Owner.NONE) throw IllegalArgumentException("Impression owner is none")
                // For example, an owner other than JAVASCRIPT with an HTML_DISPLAY creative
                // throws. The same owner passes with any other creative type and impression type.
                if (impressionOwner != Owner.JAVASCRIPT &&
                    (creativeType == CreativeType.HTML_DISPLAY || impressionType == ImpressionType.DEFINED_BY_JAVASCRIPT)
                ) {
                    throw IllegalArgumentException("Impression owner must be the page's script")
                }
            }

            /** Starts the session's measurement once it has its ad session. */
            fun registerSession(session: OmAdSession) {
                // Does nothing while the session has no ad session.
                session.adSession?.b()
            }

            /** The page ended the session: it finishes and drops its obstructions. */
            fun detachSession(session: OmAdSession) {
                session.adSession?.c()
            }

            fun addObstruction(session: OmAdSession, view: View, purpose: FriendlyObstructionPurpose) {
                session.adSession?.a(view, purpose, null)
            }

            /** The ad is done with the session: it finishes, if the page has not finished it already. */
            fun releaseSession(session: OmAdSession) {
                // Runs exactly the same step as detachSession.
                detachSession(session)
            }

            /** Throws IllegalStateException unless the session is started and not finished. */
            fun validateSession(adSession: AdSession) {
                adSession.checkActive()
            }
        }

        /**
         * The body a preloaded page is posted with: each entry of the params JSON as a form field,
         * objects and arrays as their JSON text.
         */
        object UrlInterceptor {
            fun buildPostData(params: String): String {
                // Throws JSONException when params is not a JSON object.
                val json = JSONObject(params)
                return json.keys().asSequence().joinToString("&") {
                    // Only values are encoded and keys go as they are. For example, {"a":"x y"}
                    // gives a=x+y, and an empty object gives an empty body.
                    it + "=" + URLEncoder.encode(json.get(it).toString(), "UTF-8")
                }
            }
        }
    }
}
