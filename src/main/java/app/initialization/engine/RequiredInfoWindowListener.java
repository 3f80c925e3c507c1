/*
 * Window-attach observer that nulls the listener held by its holder when the window detaches;
 * attaching does nothing.
 */
package app.initialization.engine;

import android.view.ViewTreeObserver;

import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity;

public final class RequiredInfoWindowListener implements ViewTreeObserver.OnWindowAttachListener {

    /**
     * Final, so the listener is always cleared on the holder passed to the constructor.
     */
    public final HyprMXRequiredInformationActivity.DetachableDateSetListener holder;

    public RequiredInfoWindowListener(HyprMXRequiredInformationActivity.DetachableDateSetListener holder) {
        this.holder = holder;
    }

    @Override
    public void onWindowAttached() {
        // no-op
    }

    @Override
    public void onWindowDetached() {
        // Clears holder.listener once the window detaches.
        holder.listener = null;
    }
}
