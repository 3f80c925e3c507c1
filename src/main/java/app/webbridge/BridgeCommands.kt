/*
 * Declares the messages native code sends a page: the features it supports, the sizes, viewability
 * and the view state.
 */
package app.webbridge

/**
 * What native code tells a page about its ad view.
 */
internal interface BridgeCommands {
    fun sendSupports(sms: Boolean, tel: Boolean, calendar: Boolean, storePicture: Boolean, inlineVideo: Boolean)
    /**
     * The screen size comes first, then the ad view's own width and height.
     */
    fun updateSize(screenWidth: Int, screenHeight: Int, width: Int, height: Int)
    fun sendViewable(viewable: Boolean)
    fun sendState(state: ViewState)

    /**
     * Each state carries its lowercase string form in state.
     */
    enum class ViewState(val state: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden")
    }
}
