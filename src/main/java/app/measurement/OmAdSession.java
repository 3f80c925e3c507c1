package app.measurement;

import android.view.View;

import org.json.JSONException;

import tracking.ProgressListener;
import viewability.session.SessionSettings;
import viewability.session.ViewOptions;

public interface OmAdSession {
    void startSession();
    void attachOverlay(SessionSettings settings);
    /**
     * trackView may throw JSONException, while trackViewWithOptions declares no checked exception.
     */
    void trackView(View view) throws JSONException;
    void trackViewWithOptions(View view, ViewOptions options, String detail);
    SessionSettings getSettings();
    void stopSession();
    /**
     * Returns a ProgressListener for the point at x, y.
     */
    ProgressListener hitTest(float x, float y);
}
