package app.image.cache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

/**
 * Forwards Dialog button clicks to a listener, which is
 * released once the Dialog window detaches.
 */
public final class DialogClickDelegate implements DialogInterface.OnClickListener {
    public DialogInterface.OnClickListener clickListener;

    /**
     * Constructor.
     *
     * @param onClickListener The listener for this object
     */
    public DialogClickDelegate(DialogInterface.OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    /**
     * Call once the dialog exists, so its decor view can carry the detach hook.
     */
    public void bindToDialog(Dialog dialog) {
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            public void onWindowAttached() { }
            public void onWindowDetached() {
                // After detach, clicks are silently ignored and the listener is no longer
                // referenced.
                clickListener = null;
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Reading the field once keeps the null check and the call on the same value.
        DialogInterface.OnClickListener listener = clickListener;
        if (listener != null) {
            listener.onClick(dialogInterface, which);
        }
    }
}
