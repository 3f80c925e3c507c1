/*
 * Hosts an ad: it reads the ViewControllerModuleWrapper the presentation left in SessionHolder,
 * picks a controller by the ad's kind, registers it on the module and forwards back, pause, resume
 * and destroy to it. Without such a module it finishes at once, and the null controller makes the
 * forwarded calls do nothing.
 */
package com.hyprmx.android.sdk.activity

import android.app.Activity
import android.os.Bundle
import app.initialization.engine.SessionHolder
import app.initialization.engine.ViewControllerModuleWrapper
import app.offer.model.WebTrafficOffer
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * The screen an ad runs in: it takes the ad the presentation left in SessionHolder and runs the
 * view controller for the ad's kind.
 */
class HyprMXOfferViewerActivity : Activity() {
    private var controller: HyprMXBaseViewController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val module = SessionHolder.viewHandle as? ViewControllerModuleWrapper
        if (module == null) {
            HyprMXLog.e("No ad to show")
            finish()
            return
        }
        val viewController = when {
            // The "vast" type is checked first, so it wins over the offer's class.
            module.ad.type == "vast" -> HyprMXVastViewController(this, module)
            module.ad is WebTrafficOffer -> HyprMXWebTrafficViewController(this, module)
            else -> HyprMXBaseFullScreenWebViewController(this, module)
        }
        // Set before onCreate, so the module already holds the controller while it builds its
        // views.
        module.baseViewController = viewController
        controller = viewController
        viewController.onCreate()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        controller?.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        controller?.onPause()
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onDestroy() {
        controller?.onDestroy()
        super.onDestroy()
    }
}
