package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

/**
 * Holds the view controller for the native close button's action.
 */
class ViewControllerHolder(val controller: HyprMXBaseViewController)
