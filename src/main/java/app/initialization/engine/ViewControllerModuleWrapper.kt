/*
 * Forwards ViewControllerModule calls to a wrapped module while adding a settable base view
 * controller.
 */
package app.initialization.engine

import app.ad.component.ViewControllerModule
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

internal class ViewControllerModuleWrapper(private val viewControllerModule: ViewControllerModule): ViewHandle,
    ViewControllerModule by viewControllerModule {

    /**
     * Starts null until something assigns it.
     */
    var baseViewController: HyprMXBaseViewController? = null

}
