/*
 * Builds the JSON object of device, app, network and identifier parameters that this
 * ParameterCollectorIf returns. Fixed values (distributor and user ids, and the Android id read
 * once at construction) are combined on every getParameters call with values read from Build, the
 * package manager, the network security policy and the telephony service. fetchGaid runs on the
 * main thread and stores the gaid and limit-ad-tracking flag in volatile fields that getParameters
 * reads later. The gaid therefore appears only in objects built after a successful fetch; until
 * then the Android id is sent instead.
 */
package app.cache.parameters

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.image.cache.GaidController
import app.image.cache.GaidFetcher
import app.image.cache.GaidResult.GaidFailure
import app.image.cache.GaidResult.GaidSuccess
import app.image.cache.PermissionUtils
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.model.ParameterCollectorIf
import com.hyprmx.android.sdk.utility.HyprMXConnection
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collect relevant info for the network request.
 *
 * @param context used to get the networks system service and metadata about the user's app/device/network
 * @param gaidController used to fetch the google advertising id
 * @param assert used for validating which thread functions are running on
 */
internal class DeviceInfoParameterCollector internal constructor(
    private val context: Context,
    private val distributorID: String,
    private val userID: String,
    private val gaidController: GaidController = GaidFetcher,
    private val assert: ThreadAssert
) : ParameterCollectorIf {

    /**
     * Read once in init. A missing Settings value becomes an empty string, which is still sent as
     * android_id when no gaid is known.
     */
    private var androidId: String = ""

    /**
     * Written by fetchGaid on the main thread and read by getParameters on whatever thread calls
     * it, hence volatile. Null means no successful fetch yet.
     */
    @Volatile
    private var gaid: String? = null

    /**
     * Only sent together with a non-null gaid, and stays false until a successful fetch sets it.
     */
    @Volatile
    private var limitAdTracking = false

    /**
     * Set from outside this class; getParameters adds mobile_js_version only while this is
     * non-null.
     */
    var mobileJsVersion: Int? = null

    init {
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Each call builds a new JSONObject from the current state. Optional entries (target SDK,
     * permissions, mobile JS version, carrier data) are left out when their source is unavailable,
     * so a missing source does not make the whole call fail.
     */
    override suspend fun getParameters(): JSONObject {
        return JSONObject().apply {
            put(DISTRIBUTOR_ID, distributorID)
            put(USER_ID, userID)
            put(MSDKV, 235)
            put(SDK_VERSION, "5.1.2")
            put(DEVICE_OS_VERSION, Build.VERSION.RELEASE)
            put(DEVICE_TYPE, "android")
            put(DEVICE_MODEL, Build.MODEL)
            put(DEVICE_FINGERPRINT, Build.FINGERPRINT)
            put(DEVICE_MANUFACTURER, Build.MANUFACTURER)
            put(DEVICE_BRAND, Build.BRAND)
            put(DEVICE_DEVICE, Build.DEVICE)
            put(DEVICE_PRODUCT, Build.PRODUCT)
            put(CONNECTION_TYPE, HyprMXConnection.getConnectionTypeForRequest(context))

            // put bundle id
            put(BUNDLE_ID, context.packageName)

            var cleartextPermitted = true
            // NetworkSecurityPolicy is queried only from Android M on; older versions report true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cleartextPermitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
            }

            put(CLEARTEXT_TRAFFIC_PERMITTED, cleartextPermitted)

            try {
                // If the package lookup throws NameNotFoundException, the target_sdk_version key
                // is left out.
                context.packageManager.getApplicationInfo(context.packageName, 0)?.let { applicationInfo ->
                    put(TARGET_SDK_VERSION, applicationInfo.targetSdkVersion)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // no-op
            }

            try {
                // On NameNotFoundException the permissions key is omitted and only a debug log is
                // written.
                val permissionsList = PermissionUtils.getRequestedPermissions(context)
                put(PERMISSIONS, JSONArray(permissionsList))
            } catch (e: PackageManager.NameNotFoundException) {
                HyprMXLog.d("Unable to get list of permissions from Android Manifest")
            }

            // add gaid and ad_id_opted_out, or add android_id and null persistent_id
            if (gaid != null) {
                // persistent_id mirrors the gaid, and ad_id_opted_out carries the flag stored by
                // the same fetch.
                put(GAID, gaid)
                put(AD_ID_OPTED_OUT, limitAdTracking)
                put(PERSISTENT_ID, gaid)
            } else {
                put(ANDROID_ID, androidId)
                // JSONObject.put with a null value removes the key, so with no gaid the result has
                // android_id and no persistent_id entry.
                put(PERSISTENT_ID, null)
            }

            mobileJsVersion?.let {
                put(MOBILE_JS_VERSION, mobileJsVersion)
            }

            // Get telephony information
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Only get telephony info if SIM is ready
            if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                // carrier_data is built only when the SIM reports SIM_STATE_READY; otherwise that
                // key is absent.
                val operatorName = telephonyManager.networkOperatorName

                var mobileNetworkCode: String? = null
                var mobileCountryCode: String? = null

                // The operator string is split after its third character, so "310260" gives
                // country code "310" and network code "260". An empty string leaves both codes
                // null, and put drops null values, so those keys are omitted.
                telephonyManager.networkOperator?.let {
                    if (!TextUtils.isEmpty(it)) {
                        mobileCountryCode = it.substring(0, 3)
                        mobileNetworkCode = it.substring(3)
                    }
                }

                // network type is only available with proper permissions
                var networkCode = TelephonyManager.NETWORK_TYPE_UNKNOWN
                // Without READ_PHONE_STATE the network type stays NETWORK_TYPE_UNKNOWN, which maps
                // to "UNKNOWN" below.
                val permissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    // dataNetworkType is used from Android N on; earlier versions read
                    // networkType.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        networkCode = telephonyManager.dataNetworkType
                    } else {
                        networkCode = telephonyManager.networkType
                    }
                }

                // Maps the numeric network type to a label; for example, 13 yields "LTE". Any code
                // not listed, including the unknown value, becomes "UNKNOWN".
                val radioType = when (networkCode) {
                    1 -> "GPRS"
                    2 -> "EDGE"
                    3 -> "UMTS"
                    4 -> "CDMA"
                    5 -> "CDMA - EvDo rev. 0"
                    6 -> "CDMA - EvDo rev. A"
                    7 -> "CDMA - 1xRTT"
                    8 -> "HSDPA"
                    9 -> "HSUPA"
                    10 -> "HSPA"
                    11 -> "iDEN"
                    12 -> "CDMA - EvDo rev. B"
                    13 -> "LTE"
                    14 -> "CDMA - eHRPD"
                    15 -> "HSPA+"
                    20 -> "5G"
                    else -> "UNKNOWN"
                }

                put(CARRIER_DATA, JSONObject().apply {
                    put(CARRIER_NAME, operatorName)
                    put(MOBILE_COUNTRY_CODE, mobileCountryCode)
                    put(MOBILE_NETWORK_CODE, mobileNetworkCode)
                    put(CELLULAR_RADIO_TYPE, radioType)
                })
            }
        }
    }

    /** Attempt to fetch [gaid] and [limitAdTracking]. */
    internal suspend fun fetchGaid(context: Context) =
        withContext(Dispatchers.Main) {
            // Checks that the call really runs on the main thread after switching dispatchers.
            assert.runningOnMainThread()
            val gaidResult = gaidController.getAdvertisingId(context)
            when (gaidResult) {
                is GaidSuccess -> {
                    // On success both fields are replaced together. On failure the previous values
                    // stay, so an earlier successful gaid keeps being reported.
                    this@DeviceInfoParameterCollector.gaid = gaidResult.googleAdId
                    limitAdTracking = gaidResult.limitAdTrackingEnabled
                }
                is GaidFailure -> {
                    HyprMXLog.d("gaid fetched failed")
                }
            }
        }

    /**
     * Key names written by getParameters; changing a value changes that key in every object it
     * builds.
     */
    companion object {
        // sdk parameters
        internal const val DISTRIBUTOR_ID = "distributor_id"
        internal const val USER_ID = "uid"
        internal const val MSDKV = "msdkv"
        internal const val SDK_VERSION = "sdk_version"

        // device parameters
        internal const val DEVICE_OS_VERSION = "device_os_version"
        internal const val DEVICE_TYPE = "device_type"
        internal const val DEVICE_MODEL = "device_model"
        internal const val DEVICE_FINGERPRINT = "device_fingerprint"
        internal const val DEVICE_MANUFACTURER = "device_manufacturer"
        internal const val DEVICE_BRAND = "device_brand"
        internal const val DEVICE_DEVICE = "device"
        internal const val DEVICE_PRODUCT = "device_product"
        internal const val CONNECTION_TYPE = "connection_type"

        // unique identifiers
        internal const val BUNDLE_ID = "bundle_id"
        internal const val GAID = "gaid"
        internal const val AD_ID_OPTED_OUT = "ad_id_opted_out"
        internal const val ANDROID_ID = "android_id"
        internal const val PERSISTENT_ID = "persistent_id"

        // other
        internal const val CLEARTEXT_TRAFFIC_PERMITTED = "cleartext_traffic_permitted"
        internal const val TARGET_SDK_VERSION = "target_sdk_version"
        internal const val PERMISSIONS = "permissions"
        internal const val CARRIER_DATA = "carrier_data"
        internal const val CARRIER_NAME = "carrier_name"
        internal const val MOBILE_COUNTRY_CODE = "mobile_country_code"
        internal const val MOBILE_NETWORK_CODE = "mobile_network_code"
        internal const val CELLULAR_RADIO_TYPE = "cellular_radio_type"
        internal const val MOBILE_JS_VERSION = "mobile_js_version"
    }
}
