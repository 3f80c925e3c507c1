// Stand-in for the measurement library's media events (obfuscated a.c.a.a.a.d.m.b): a native
// session's video events, published through its session (a_5) in order.
package a.c.a.a.a.d.m;

import a.c.a.a.a.d.i;
import org.json.JSONException;
import org.json.JSONObject;

public final class b {
    /** The session these events belong to. */
    public final a.c.a.a.a.d.b a_5;

    private b(a.c.a.a.a.d.b session) {
        a_5 = session;
    }

    /** Creates the media events of a session whose media events are owned natively. */
    public static b a(a.c.a.a.a.d.b session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (session.configuration.mediaEventsOwner != i.NATIVE) {
            throw new IllegalStateException("Media events are not owned natively");
        }
        return new b(session);
    }

    /** Playback started at this player volume (0 to 1) and position (not negative). */
    public void a(float volume, float position) {
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Invalid Media volume");
        if (position < 0) throw new IllegalArgumentException("Invalid Media position");
        a_5.checkActive();
        a_5.e_3.a("start", data("mediaPlayerVolume", volume, "position", position));
    }

    /** The user interacted with the media. */
    public void a(a_2 interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        a_5.checkActive();
        a_5.e_3.a("adUserInteraction", data("interactionType", interactionType.name().toLowerCase(), null, null));
    }

    private static JSONObject data(String key, Object value, String key2, Object value2) {
        try {
            JSONObject json = new JSONObject().put(key, value);
            return key2 == null ? json : json.put(key2, value2);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
