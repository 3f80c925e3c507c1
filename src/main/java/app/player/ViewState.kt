/*
 * Events the view sends the presenter; only VideoPaused carries data, a seek position.
 */
package app.player

sealed class ViewState {
    object Back : ViewState()
    object Dismiss : ViewState()
    object VideoLoad : ViewState()
    object ToggleControls : ViewState()
    object Close : ViewState()
    data class VideoPaused(val seekPosition: Int) : ViewState()
}
