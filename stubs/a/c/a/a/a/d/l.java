// Stand-in for the measurement library's session event publisher (obfuscated; the type of the ad
// session's e_3): records each event by name, with its data, in order.
package a.c.a.a.a.d;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class l {
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> data = new ArrayList<>();

    public synchronized void a(String event) {
        a(event, null);
    }

    public synchronized void a(String event, JSONObject eventData) {
        events.add(event);
        data.add(eventData);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** The data published with the event at this index, or null. */
    public synchronized JSONObject getData(int index) {
        return data.get(index);
    }
}
