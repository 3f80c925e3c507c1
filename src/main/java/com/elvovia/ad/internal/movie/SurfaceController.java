package com.elvovia.ad.internal.movie;

import android.view.Surface;

/**
 * Joins the app's view surface and the player: the player asks for the surface when it has a
 * first frame to show, and gets it as soon as the view hands one in.
 */
public class SurfaceController {
    private final MoviePlayer player;
    private Surface surface;
    /**
     * A request made while there was no surface. The next non-null setSurface answers it.
     */
    private boolean requested;

    public SurfaceController(final MoviePlayer player) {
        this.player = player;
    }

    public synchronized void setSurface(final Surface surface) {
        this.surface = surface;
        // A null surface only clears the stored one, and a pending request keeps waiting.
        if (requested && surface != null) {
            // Cleared so that each request is answered once.
            requested = false;
            player.onSurfaceReady(surface);
        }
    }

    public synchronized void requestSurface() {
        if (surface != null) {
            player.onSurfaceReady(surface);
        } else {
            requested = true;
        }
    }
}
