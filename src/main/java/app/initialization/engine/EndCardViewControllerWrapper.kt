package app.initialization.engine

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController

/**
 * Holds the view controller for the error dialog's action.
 */
class EndCardViewControllerWrapper(val viewController: HyprMXBaseViewController)
