// Stand-in for the measurement library's ad session (obfuscated a.c.a.a.a.d.b): created from a
// configuration and a context once the SDK is active; it registers an ad view, starts, takes friendly
// obstructions and finishes, and publishes its events in order through e_3. Every session made is kept
// in sessions, in order, for a reader of what was measured.
package a.c.a.a.a.d;

import a.c.a.a.a.a_2;
import android.view.View;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b {
    public static final List<b> sessions = new CopyOnWriteArrayList<>();

    /** The session's event publisher: lifecycle, ad and media events in the order they happen. */
    public final l e_3 = new l();
    public final c configuration;
    public final d context;

    private View adView;
    private final Map<View, g> obstructions = new LinkedHashMap<>();
    private boolean started;
    private boolean finished;

    private b(c configuration, d context) {
        this.configuration = configuration;
        this.context = context;
        this.adView = context.webView;
    }

    /** Creates a session; an HTML context's WebView is its ad view. */
    public static b a(c configuration, d context) {
        if (!a_2.a.isActive()) throw new IllegalStateException("Method called before SDK activation");
        if (configuration == null) throw new IllegalArgumentException("AdSessionConfiguration is null");
        if (context == null) throw new IllegalArgumentException("AdSessionContext is null");
        b session = new b(configuration, context);
        sessions.add(session);
        return session;
    }

    /** Registers the view the ad shows in. */
    public void a(View adView) {
        if (finished) return;
        if (adView == null) throw new IllegalArgumentException("AdView is null");
        this.adView = adView;
    }

    /** Starts the session; a second call or a call after finishing does nothing. */
    public void b() {
        if (started || finished) return;
        started = true;
        e_3.a("sessionStart");
    }

    /** Adds a view that covers the ad on purpose, with an optional reason. */
    public void a(View view, g purpose, String reason) {
        if (finished) return;
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (purpose == null) throw new IllegalArgumentException("FriendlyObstructionPurpose is null");
        obstructions.put(view, purpose);
    }

    /** Finishes the session and drops its obstructions; later calls do nothing. */
    public void c() {
        if (finished) return;
        finished = true;
        obstructions.clear();
        e_3.a("sessionFinish");
    }

    public View getAdView() {
        return adView;
    }

    public Map<View, g> getObstructions() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(obstructions));
    }

    /** Throws unless the session is started and not finished. */
    public void checkActive() {
        if (!started) throw new IllegalStateException("AdSession is not started");
        if (finished) throw new IllegalStateException("AdSession is finished");
    }
}
