package app.image.cache

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Surface
import androidx.core.content.ContextCompat
import app.initialization.engine.getJsonString
import com.hyprmx.android.R
import com.hyprmx.android.sdk.analytics.ClientErrorControllerIf
import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility methods for permissions, device state, media and formatting.
 */
internal object PermissionUtils {

    /**
     * Starts at -1f; getBrightness returns whatever is stored here.
     */
    private var brightness = -1f
    private val nextId = AtomicInteger(1)

    /**
     * Scans a newly created saved media file (photo or video) to the gallery.
     *
     * @param context Calling context
     * @param photoPath location of file to be scanned
     */
    @JvmStatic
    fun scanFile(context: Context, photoPath: String) {
        val mediaScannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val file = File(photoPath)
        val contentUri = Uri.fromFile(file)
        mediaScannerIntent.data = contentUri
        context.sendBroadcast(mediaScannerIntent)
    }

    /**
     * Checks to see if the app has permissions to write to external storage.
     *
     * @param context Calling context
     * @return Boolean representing whether or not the user has granted permission
     * to write to external storage
     */
    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Retrieves the permissions requested by the app
     *
     * @param context Calling context
     * @return List of Strings representing all of the permissions that the app
     * requests
     */
    @JvmStatic
    fun getRequestedPermissions(context: Context): List<String> {
        val requestedPermissions = ArrayList<String>()
        // requestedPermissions is null when the manifest requests none, so the result is then an
        // empty list.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        packageInfo.requestedPermissions?.let { androidPermissions ->
            requestedPermissions += androidPermissions
        }
        return requestedPermissions
    }

    /**
     * Returns the ActivityInfo screen orientation matching the current display rotation,
     * taking the device's natural orientation into account.
     */
    fun getScreenOrientation(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val rotation = display.rotation
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        // Rotation alone does not tell portrait from landscape, because a device's natural
        // orientation may be landscape. The pixel size decides. For example, a tablet reporting
        // ROTATION_0 at 1920x1080 gives LANDSCAPE, and one at ROTATION_90 with height > width
        // gives PORTRAIT. A square display falls to landscape at 0/180 and to portrait at 90/270.
        return when {
            rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ->
                if (height > width) {
                    when (rotation) {
                        Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        else -> {
                            HyprMXLog.e("Unknown screen orientation. Defaulting to portrait.")
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                    }
                } else {
                    when (rotation) {
                        Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        else -> {
                            HyprMXLog.e("Unknown screen orientation. Defaulting to landscape.")
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                    }
                }
            rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ->
                if (width > height) {
                    when (rotation) {
                        Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        else -> {
                            HyprMXLog.e("Unknown screen orientation. Defaulting to landscape.")
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                    }
                } else {
                    when (rotation) {
                        Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        else -> {
                            HyprMXLog.e("Unknown screen orientation. Defaulting to portrait.")
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                    }
                }
            else -> {
                HyprMXLog.e("Unknown screen orientation. Defaulting to landscape.")
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes printed unsigned. For
     * example, [0x0f, -1] gives "0fff".
     */
    fun toHexString(array: ByteArray): String = array.joinToString("") { "%02x".format(it) }

    /**
     * Hashes the UTF-8 bytes, so the result is always 32 lowercase hex characters.
     */
    fun md5(text: String): String {
        return toHexString(MessageDigest.getInstance("MD5").digest(text.toByteArray(charset("UTF-8"))))
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Get available bytes on the data partition
     */
    fun getAvailableStorageBytes(): Long {
        val path = Environment.getDataDirectory().path
        val statFs = StatFs(path)
        val blockSize = statFs.blockSizeLong
        val availableBlocks = statFs.availableBlocksLong
        // Both values are Long, so large partitions do not overflow Int. For example, 4096-byte
        // blocks × 1,000,000 available blocks = 4,096,000,000 bytes.
        return blockSize * availableBlocks
    }

    /**
     * Returns the error message to show the user.
     * If the device is online, show ad display error.
     * If the device is offline, show the no internet error.
     */
    fun getConnectionErrorMessage(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null with no default network, which counts as offline here.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return if (activeNetworkInfo?.isConnected == true) {
            context.getString(R.string.hyprmx_ad_display_error)
        } else {
            context.getString(R.string.hyprmx_no_internet_error_message)
        }
    }

    /**
     * Generates a new timestamp of the current time, formatted in UTC
     */
    fun getUtcTimestamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Without this, the time would be formatted in the device's zone while still carrying the
        // literal 'Z' suffix. Locale.US keeps the digits ASCII.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun fromHtml(html: String): Spanned {
        // The two-argument overload with FROM_HTML_OPTION_USE_CSS_COLORS exists only from API 24
        // (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
        } else {
            @Suppress("DEPRECATION")
            return Html.fromHtml(html)
        }
    }

    /**
     * Determines if the device has an activity that can handle an INSERT intent for calendar events.
     * A NullPointerException while querying is treated as not supported.
     *
     * @param context the calling context
     * @return true if the device can launch an INSERT intent for calendar events
     */
    fun canInsertCalendarEvent(context: Context): Boolean {
        // "vnd.android.cursor.item/event" is the MIME type of a single calendar event, so any
        // calendar app that accepts inserts will match.
        val insertIntent = Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")

        return try {
            val canInsertCalendar = context.packageManager.queryIntentActivities(insertIntent, 0)
            !canInsertCalendar.isEmpty()
        } catch (e: NullPointerException) {
            false
        }
    }

    fun getBrightness(): Float {
        return brightness
    }

    /**
     * Checks if media file specified by MediaFilePath is playable with a media player
     *
     * @param mediaFilePath URI to the media file
     * @return boolean that determines whether or not a media player is capable of playing this file
     */
    fun isPlayableMedia(mediaFilePath: String): Boolean {
        // prepare() is synchronous and may load a remote source, so this can block for a while.
        // Any exception, such as a bad path or an unsupported format, yields false.
        var playable = false
        var mediaPlayer: MediaPlayer? = null
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mediaFilePath)
            mediaPlayer.prepare()
            playable = true
        } catch (e: Exception) {
            // Do Nothing
        } finally {
            // Releases the native player on both success and failure.
            mediaPlayer?.release()
        }
        return playable
    }

    fun isPreLollipop(): Boolean {
        return Build.VERSION.SDK_INT < 21
    }

    fun isSupportedScheme(scheme: String): Boolean {
        // Matching ignores case, so "HTTPS" is accepted. Any scheme other than these four is
        // rejected.
        return scheme.equals("http", ignoreCase = true) ||
                scheme.equals("https", ignoreCase = true) ||
                scheme.equals("about", ignoreCase = true) ||
                scheme.equals("javascript", ignoreCase = true)
    }

    /**
     * Returns defaultUrl when the key is absent, the value is null or empty, or the value fails
     * URL or URI parsing. Only the two parse failures are reported, and only when logErrors is
     * true. On success the original string is returned unchanged.
     */
    fun getUrlOrDefault(json: JSONObject, key: String, defaultUrl: String?, logErrors: Boolean, clientErrorController: ClientErrorControllerIf): String? {
        try {
            // Called only for its JSONException on a missing key.
            json.get(key)
        } catch (ex: JSONException) {
            return defaultUrl
        }

        val url = json.getJsonString(key)

        if (TextUtils.isEmpty(url)) {
            HyprMXLog.d("URL for $key is null or empty")
            return defaultUrl
        }

        var parsedUrl: URL? = null
        try {
            parsedUrl = URL(url)
        } catch (mue: MalformedURLException) {
            if (logErrors) {
                "URL for $key is invalid".let {
                    HyprMXLog.e(it)
                    clientErrorController.sendClientError(ErrorType.HYPRErrorTypeJSONParsingFailure, it, 3)
                }
            }
            return defaultUrl
        }

        try {
            parsedUrl?.toURI()
        } catch (uriException: URISyntaxException) {
            if (logErrors) {
                "URL for $key contains invalid characters".let {
                    HyprMXLog.e(it)
                    clientErrorController.sendClientError(ErrorType.HYPRErrorTypeJSONParsingFailure, it, 3)
                }
            }
            return defaultUrl
        }

        return url
    }
}
