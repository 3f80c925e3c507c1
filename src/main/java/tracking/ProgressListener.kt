package tracking

/**
 * Receives the playback events of one video ad; each listener overrides the events it acts on.
 */
interface ProgressListener {
    /**
     * Every event has an empty default, so a listener overrides only the ones it acts on, and
     * adding an event here breaks no listener.
     */
    fun onStart() {}
    fun onProgress(progress: Long) {}
    fun onCreativeView() {}
    fun onImpression() {}
    fun onViewable() {}
    fun onNotViewable() {}
    fun onFirstQuartile() {}
    fun onMidpoint() {}
    fun onThirdQuartile() {}
    fun onComplete() {}
    fun onPause() {}
    fun onResume() {}
    fun onMute() {}
    fun onSkip() {}
    fun onSkipAvailable() {}
    fun onClose() {}
    fun onEnd() {}
    fun onBufferStart() {}
    fun onBufferEnd() {}
    fun onVolumeChange() {}
    fun onVideoReady() {}
    fun onVideoEnd() {}
    fun onUserInteraction() {}
}
