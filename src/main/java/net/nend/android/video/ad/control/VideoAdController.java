/*
 * Declares the operations a video ad controller offers: pausing, querying playback and readiness,
 * showing, reporting its URL and registering a listener.
 */
package net.nend.android.video.ad.control;

import net.nend.android.video.Controller;

public interface VideoAdController extends Controller {
    void pause();

    boolean isPlaying();

    boolean isReady();

    void show();

    String getUrl();

    void setListener(ControllerListener listener);
}
