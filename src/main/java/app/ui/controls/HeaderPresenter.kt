package app.ui.controls

/**
 * Drives the web traffic header.
 */
interface HeaderPresenter {
    fun reset()
    /**
     * The time arrives already formatted as text for display.
     */
    fun showCountDown(time: String)
}
