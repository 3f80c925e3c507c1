/*
 * Keeps a navigation handler and UI components together as an ActivityPresentation with no
 * members.
 */
package app.initialization.engine

import app.offer.model.UiComponents
import presentation.NavigationHandler

class ActivityUiHolder(
    private val activityResultListener: NavigationHandler,
    private val uiComponents: UiComponents,
) : ActivityPresentation
