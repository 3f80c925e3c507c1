package net.nend.unity.plugin

import net.nend.android.internal.utilities.q.NativeAdDetector

/** Stands where an adapter's class does, so the detector sees it on the stack. */
class NativeVideoAdLoader {
    /**
     * Calling through this method puts this class's frame on the stack when the detector looks.
     */
    fun load() = NativeAdDetector.isRunningInAdapter()
}
