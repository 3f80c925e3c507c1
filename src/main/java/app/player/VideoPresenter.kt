package app.player

/**
 * The in-ad video player's presenter, as its fragment drives it.
 */
interface VideoPresenter {
    fun finishPlayer()
    /**
     * The fragment calls pause and resume as its own lifecycle pauses and resumes.
     */
    fun pause()
    fun resume()
}
