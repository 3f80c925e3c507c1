package app.js.bridge2;

import org.json.JSONObject;

/**
 * Events of a viewing: sent to the server directly or handed to the script's event controller.
 */
public interface EventController {
    void sendWebTrafficVisit(String url, String viewingId);

    void sendDurationUpdate(String token, String viewingId, String duration);

    void sendWebTrafficTimeSpent(String url, JSONObject data);

    void sendPixelTrackingEvents(String imageTagsToFire);

    void setCompletionEndpoint(String completionEndpoint);

    void setDurationUpdateEndpoint(String durationUpdateEndpoint);

    void setSharingEndpoint(String sharingEndpoint);
}
