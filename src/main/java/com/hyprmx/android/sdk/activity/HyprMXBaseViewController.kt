/*
 * Runs one ad's screen in its activity: onCreate builds a RelativeLayout with a native close
 * button, and subclasses add the ad's views just below it through addToFront. The page calls the
 * JavascriptInterface methods on its script thread, and each that touches views or the ad's state
 * launches onto this controller's main-thread scope. close reports the close action once and
 * finishes the activity, while onDestroy tears down the network listener, the opened window, the
 * measurement session and the web view, then cancels the scope.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import app.asset.cache.PreloadedMraidAd
import app.initialization.engine.AdWebViewClient
import app.initialization.engine.AdWebViewClient.AdWebViewClientListener.DispatchResult.dp
import app.initialization.engine.EndCardViewControllerWrapper
import app.initialization.engine.ErrorDialogOkAction
import app.initialization.engine.NativeCloseAction
import app.initialization.engine.SafeWebView
import app.initialization.engine.ViewControllerHolder
import app.initialization.engine.ViewControllerModuleWrapper
import app.js.bridge.JsBridgeHandler
import app.js.bridge2.AdController
import app.js.dialog.AlertDialogBridge
import app.js.dialog.AlertDialogView
import app.measurement.OmAdSession
import app.measurement.OmAdSessionImpl
import app.offer.model.AlertDialog
import app.network.NetworkStateListener
import app.offer.model.ViewingInfo
import app.overlay.CloseButton
import app.overlay.WebViewContainer
import app.tracking.LoadResult
import com.hyprmx.android.sdk.analytics.AdClosedAction
import com.hyprmx.android.sdk.analytics.AdProgressState
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import presentation.PresentationEventController
import kotlin.coroutines.CoroutineContext

/**
 * One ad on screen, in the activity that runs it: the ad's page with the script interface it calls,
 * the native close button, a new window the page opens, the no-network dialog, and the ad's
 * progress and close told to the script.
 */
abstract class HyprMXBaseViewController internal constructor(
    val activity: Activity,
    internal val module: ViewControllerModuleWrapper
) : CoroutineScope, JsBridgeHandler, NetworkStateListener {

    private val job = SupervisorJob()
    /**
     * SupervisorJob keeps one failing launch from cancelling the others; cancel() in onDestroy
     * stops them all, the trampoline loop included.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    val layout = RelativeLayout(activity)

    /** The view the placement preloaded this ad into at load time, while the cache holds it. */
    protected val preloaded: PreloadedMraidAd? by lazy {
        // Finds this placement by name, then its preloaded ad by placement id, and keeps it only
        // when it holds this very ad; otherwise webView makes a new SafeWebView. Being lazy, the
        // lookup runs once.
        module.placementController.placements.find { it.name == module.placementName }
            ?.let { module.mraidController.findByPlacementId(it.id) }
            ?.takeIf { it.adId == module.ad.id }
    }

    /** The ad's page: the preloaded view, else a new one. */
    val webView: SafeWebView by lazy { preloaded ?: SafeWebView(activity, null) }

    /**
     * Built on first use, by onPause, onResume or onDestroy.
     */
    private val pageEvents by lazy { PresentationEventController(webView, this) }

    /** The in-ad browser of a window the page opened, while it is open. */
    var newWindow: WebViewContainer? = null
        private set

    private val closeButton by lazy {
        CloseButton(activity, true).apply {
            setOnClickListener { launch { NativeCloseAction(ViewControllerHolder(this@HyprMXBaseViewController))(this) } }
        }
    }

    /** The viewing of this ad, once the script sent it. */
    internal var viewingInfo: ViewingInfo? = null
        private set

    /**
     * Set by close and by finishScreen, so the close action reaches adController at most once, and
     * not at all after finishScreen.
     */
    private var closed = false

    /** The page's measurement session, from its startOMSession to its endOMSession. */
    private var omSession: OmAdSession? = null

    /** The page's alert dialogs; a button's script runs in the page. */
    private val alertDialog by lazy {
        // The bridge runs each dialog button's script in the ad's page through evaluateJavascript.
        AlertDialogBridge(AlertDialogView(), { webView.evaluateJavascript(it, null) }, module.internetConnectionDialog)
    }

    fun threadAssert(): ThreadAssert = module.threadAssert

    fun adController(): AdController = module.adProgressTracking

    open fun onCreate() {
        activity.setContentView(layout)
        // The close button is added first; addToFront inserts every later view just below it, so
        // it stays on top.
        layout.addView(closeButton, RelativeLayout.LayoutParams(48.dp(activity), 48.dp(activity)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        })
        setClosable(module.ad.showCloseButton)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                openNewWindow(resultMsg)
                // Returning true says the window is created; the message carries the transport the
                // new container takes.
                return true
            }
        }
        module.networkConnectionMonitor.addListener(this)
        launch {
            // Ends only when the channel closes or the scope is cancelled; results other than
            // LoadSuccess are ignored.
            for (result in module.trampolineChannel) {
                if (result is LoadResult.LoadSuccess) onViewingInfo(result.trampoline)
            }
        }
        module.activityResultListener.onShow()
    }

    /** Starts the ad's progress tracking under its viewing id. */
    internal open suspend fun onViewingInfo(info: ViewingInfo) {
        viewingInfo = info
        adController().startAdProgressTracking(info.viewingId)
    }

    /** Puts the layout's child in front of the ad, the close button still above it. */
    protected fun addToFront(view: View, params: ViewGroup.LayoutParams) {
        // Inserting at the close button's index pushes it one place up. Example: [closeButton]
        // plus webView gives [webView, closeButton], and then the spinner gives [webView, spinner,
        // closeButton].
        layout.addView(view, layout.indexOfChild(closeButton), params)
    }

    private fun openNewWindow(resultMsg: Message) {
        val container = WebViewContainer.creator(activity, this, SafeWebView(activity, null), AdWebViewClient())
        // Appended last, the new window covers both the ad and the close button.
        layout.addView(container, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        newWindow = container
        container.attachWebViewTransport(resultMsg)
    }

    /**
     * Closes the in-ad browser; the page's window goes with it.
     */
    fun closeNewWindow(showPrimary: Boolean) {
        val container = newWindow ?: return
        // Cleared before the view goes, so a second call returns at once.
        newWindow = null
        layout.removeView(container)
        container.destroyWebView()
        if (showPrimary) webView.visibility = View.VISIBLE
    }

    /**
     * Tells the script how the ad was closed, then ends the screen.
     */
    suspend fun close(action: AdClosedAction) {
        if (closed) return
        closed = true
        adController().onAdClosed(action)
        finishScreen()
    }

    /** Ends the ad's screen. */
    fun finishScreen() {
        closed = true
        if (!activity.isFinishing) activity.finish()
    }

    fun showErrorDialog(title: String, message: String) {
        android.app.AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                launch { ErrorDialogOkAction(EndCardViewControllerWrapper(this@HyprMXBaseViewController))(this) }
            }
            .show()
    }

    /**
     * setClosable changes the visibility in a launched coroutine, so right after a setClosable
     * call this may still give the old value.
     */
    fun isClosable(): Boolean = closeButton.visibility == View.VISIBLE

    open fun onBackPressed() {
        // An open window takes the back press; otherwise back closes the ad only while the close
        // button shows.
        newWindow?.let {
            it.handleBackPress(this)
            return
        }
        if (isClosable()) launch { close(AdClosedAction.NATIVE_CLOSE_BUTTON) }
    }

    open fun onPause() {
        pageEvents.notifyAppPaused()
    }

    open fun onResume() {
        pageEvents.notifyAppResumed()
    }

    open fun onDestroy() {
        // The network listener and dialog go before the views do; the scope is cancelled last, and
        // anything launched after that never runs.
        pageEvents.notifyAdClosed()
        module.networkConnectionMonitor.removeListener(this)
        module.internetConnectionDialog.dismissDialog()
        closeNewWindow(false)
        // Null after endOMSession, so an ended session is not stopped again.
        omSession?.stopSession()
        webView.destroy()
        module.activityResultListener.onHide()
        cancel()
    }

    /** Offline: the dialog says so and its OK ends the ad. */
    override fun onNetworkChanged(connected: Boolean) {
        launch {
            // While the dialog is showing, a further disconnect shows no second one; coming back
            // online does not dismiss it here.
            if (!connected && !module.internetConnectionDialog.isDialogShowing()) {
                module.internetConnectionDialog.showDialog(activity) {
                    this@HyprMXBaseViewController.launch { close(AdClosedAction.UNKNOWN) }
                }
            }
        }
    }

    // The page's calls, on its script thread: each moves to the main thread.

    @JavascriptInterface
    override fun abort(reason: String) {
        // Called on the page's script thread; launch moves the work to the main thread.
        launch {
            HyprMXLog.e("Ad aborted: $reason")
            close(AdClosedAction.UNKNOWN)
        }
    }

    @JavascriptInterface
    override fun adDidComplete() {
        launch { adController().onAdProgressState(AdProgressState.AD_COMPLETE) }
    }

    @JavascriptInterface
    override fun closeAd() {
        launch { close(AdClosedAction.UNKNOWN) }
    }

    @JavascriptInterface
    override fun endOMSession() {
        launch {
            omSession?.endSession()
            omSession = null
        }
    }

    @JavascriptInterface
    override fun pageReady() {
        launch { module.pageReadyTimer.cancelTimers() }
    }

    @JavascriptInterface
    override fun payoutComplete() {
        launch { adController().onAdProgressState(AdProgressState.PAYOUT_COMPLETE) }
    }

    @JavascriptInterface
    override fun presentDialog(dialog: String) {
        launch { alertDialog.showDialog(activity, AlertDialog.parse(dialog)) }
    }

    @JavascriptInterface
    override fun setClosable(closable: Boolean) {
        launch {
            closeButton.visibility = if (closable) View.VISIBLE else View.GONE
            module.activityResultListener.setClosable(closable)
        }
    }

    @JavascriptInterface
    override fun setRecoveryPostParameters(parameters: String) {
        // Only logs, so it runs on the script thread directly.
        HyprMXLog.d("Recovery parameters: $parameters")
    }

    @JavascriptInterface
    override fun setTrampoline(trampoline: String) {
        // Each call replaces viewingInfo and calls startAdProgressTracking again, just as a
        // LoadSuccess from trampolineChannel does.
        launch { onViewingInfo(ViewingInfo.parse(trampoline)) }
    }

    @JavascriptInterface
    override fun startOMSession(session: String) {
        launch {
            // Without a measurement partner no session starts, and any earlier one stays.
            val partner = module.sessionState?.partner ?: return@launch HyprMXLog.d("No measurement partner")
            try {
                // also starts the session before it is stored, so a JSONException leaves omSession
                // as it was.
                omSession = OmAdSessionImpl(partner, session).also { it.startSession(webView) }
            } catch (e: JSONException) {
                HyprMXLog.d("Error starting the page's measurement session - ${e.localizedMessage}")
            }
        }
    }

    @JavascriptInterface
    override fun startWebtraffic(webTraffic: String) {
        HyprMXLog.e("Web traffic is not part of this ad")
    }
}
