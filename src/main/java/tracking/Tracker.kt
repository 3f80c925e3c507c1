package tracking

/**
 * Times one page from its load to when it is left, and reports it.
 */
interface Tracker {
    fun stop(reason: Reason)
    fun onForegroundChanged(inBackground: Boolean)
    fun sendEvent()

    /**
     * value, not the constant's name, is the text that stands for each reason.
     */
    enum class Reason(val value: String) {
        LOADED("loaded"),
        CLOSED("closed"),
        ERROR("error")
    }
}
