package app.measurement;

import android.view.View;

import org.json.JSONException;

import tracking.ProgressListener;

/**
 * One measurement session over an ad view: started on the view, given the views that lie over it,
 * and ended with the ad.
 */
public interface OmAdSession {
    /**
     * startSession may throw JSONException when the session data does not parse.
     */
    void startSession(View adView) throws JSONException;
    void endSession();
    void registerObstruction(View friendlyObstruction, a.c.a.a.a.d.g purpose, String reason);
    void stopSession();
    a.c.a.a.a.d.b getAdSession();
    void setAdSession(a.c.a.a.a.d.b adSession);
    /**
     * Returns the listener that reports the video's events to the session.
     */
    ProgressListener createVideoEvents(float startVolume, float startPosition);
}
