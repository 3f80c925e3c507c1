// Stand-in for the measurement library's session configuration (obfuscated a.c.a.a.a.d.c): who owns
// impressions and media events.
package a.c.a.a.a.d;

public final class c {
    public final f creativeType;
    public final h impressionType;
    public final i impressionOwner;
    public final i mediaEventsOwner;
    public final boolean isolateVerificationScripts;

    /**
     * Null creative or impression types pass here; the measurement library's factory rejects them.
     */
    public c(f creativeType, h impressionType, i impressionOwner, i mediaEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == i.NONE) throw new IllegalArgumentException("Impression owner is none");
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner == null ? i.NONE : mediaEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }
}
