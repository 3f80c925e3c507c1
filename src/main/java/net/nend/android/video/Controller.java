package net.nend.android.video;

/**
 * Base of the ad controllers; each one reports to its listener.
 */
public interface Controller {
    /**
     * Empty; it adds no callbacks of its own.
     */
    interface ControllerListener {
    }
}
