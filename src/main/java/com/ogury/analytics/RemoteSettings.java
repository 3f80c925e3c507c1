/*
 * Holds one set of remotely fetched settings as public mutable fields, plus a nested builder. The
 * builder seeds every field with an empty or zero default and checks cross-field rules before
 * handing the object back. Callers fill builder.settings directly, then call build(), which throws
 * PayloadException on the first broken rule and otherwise returns the same instance it was
 * filling. isExpired() judges the expiry timestamp against the current clock and against an upper
 * bound taken from DeviceStats.getTtl(). TimedValue pairs an int with a long timestamp and serves
 * as the events window.
 */
package com.ogury.analytics;

import java.util.HashSet;
import java.util.Set;

public class RemoteSettings {

    /**
     * Settings token
     */
    public String token;

    /**
     * Restricted flag
     */
    public boolean restricted;

    /**
     * Expiration date
     */
    public long expiresAt;

    /**
     * Label required flag
     */
    public boolean labelRequired;

    /**
     * Label
     */
    public String label;

    /**
     * Tag
     */
    public String tag;

    /**
     * Rules
     */
    public Set<ScheduledTask> rules;

    /**
     * Events required flag
     */
    public boolean eventsRequired;

    /**
     * Events
     */
    public Set<TrackedEvent> events;

    /**
     * Events window
     */
    public TimedValue window;

    /**
     * Events Client ID
     */
    public String clientId;

    /**
     * Key required flag
     */
    public boolean keyRequired;

    /**
     * Key
     */
    public String key;

    /**
     * IDs Set
     */
    public Set<Integer> ids;

    /**
     * Code Set
     */
    public Set<Integer> codes;

    /**
     * Has Details flag
     */
    public boolean hasDetails;

    /**
     * Entry Set
     */
    public Set<CallbackEntry> entries;

    /**
     * Entry ID
     */
    public String entryId;

    /**
     * Level
     */
    public int level;

    /**
     * Primary URL
     */
    public String primaryUrl;

    /**
     * Secondary URL
     */
    public String secondaryUrl;

    /**
     * Width
     */
    public int width;

    /**
     * Height
     */
    public int height;

    /**
     * Settings policy
     */
    public SettingsPolicy policy;

    /**
     * Settings count as expired when expiresAt lies in the past or more than 86,400,000 ms beyond
     * DeviceStats.getTtl(). For example, if getTtl() returns T, then T + 86,400,001 is expired
     * while T + 86,400,000 is not. The builder default of 0 is before the current time, so
     * settings whose expiry was never set are expired.
     */
    public boolean isExpired() {
        return expiresAt > (DeviceStats.getTtl() + 86400000L) || expiresAt < System.currentTimeMillis();
    }

    /**
     * Builder class
     */
    public static class Builder {

        /**
         * The instance being built; build() returns this very object, so any change made through
         * the builder after build() is seen by whoever holds the result.
         */
        public RemoteSettings settings;

        /**
         * Starts every string empty, every flag false, every number at 0 and every collection
         * empty, so build() fails on the token check until a caller sets a non-empty token.
         */
        public Builder() {
            settings = new RemoteSettings();
            settings.token = "";
            settings.restricted = false;
            settings.expiresAt = 0L;
            settings.labelRequired = false;
            settings.label = "";
            settings.tag = "";
            settings.rules = new HashSet<ScheduledTask>();
            settings.eventsRequired = false;
            settings.events = new HashSet<TrackedEvent>();
            settings.window = new TimedValue();
            settings.clientId = "";
            settings.keyRequired = false;
            settings.key = "";
            settings.ids = new HashSet<Integer>();
            settings.codes = new HashSet<Integer>();
            settings.hasDetails = false;
            settings.entries = new HashSet<CallbackEntry>();
            settings.entryId = "";
            settings.level = 0;
            settings.primaryUrl = "";
            settings.secondaryUrl = "";
            settings.width = 0;
            settings.height = 0;
            // Non-null so the policy check in build() passes unless a caller replaces it with
            // null.
            settings.policy = new SettingsPolicy(0);
        }

        /**
         * Checks run in a fixed order, and the first failure throws a PayloadException with no
         * message, so the caller cannot tell which rule failed.
         */
        public RemoteSettings build() throws PayloadException {

            //Verify token
            if (settings.token == null || settings.token.isEmpty()) {
                throw new PayloadException();
            }

            //Verify label
            if (settings.labelRequired &&
                    (settings.label == null || settings.label.isEmpty())) {
                throw new PayloadException();
            }

            //Verify Scheduled Tasks
            if (settings.rules == null) {
                throw new PayloadException();
            }

            //Verify events
            if (settings.eventsRequired
                    && (settings.events == null || settings.events.isEmpty()
                    || settings.clientId == null || settings.clientId.isEmpty()
                    || settings.window == null)) {
                throw new PayloadException();
            }

            //Verify key
            if (settings.keyRequired && (settings.key == null || settings.key.isEmpty())) {
                throw new PayloadException();
            }

            //Verify Code Set Consistency
            if (!settings.ids.isEmpty() && (settings.codes == null || settings.codes.isEmpty())) {
                // Only a non-empty ids set requires codes; with ids empty, codes may be null or
                // empty.
                throw new PayloadException();
            }

            //Verify Entry Set
            if (settings.hasDetails &&
                    (settings.entries == null || settings.entries.isEmpty()
                            || settings.entryId == null || settings.entryId.isEmpty())) {
                throw new PayloadException();
            }

            //Verify URLs
            if (settings.level != 0
                    && (settings.primaryUrl == null || settings.secondaryUrl == null)) {
                // Reached when level is non-zero and either URL is null; empty URLs, which are the
                // builder default, pass this check.
                throw new PayloadException();
            }

            //Verify policy
            if (settings.policy == null) {
                throw new PayloadException();
            }

            return settings;
        }

    }

    /**
     * Plain holder pairing an int value with a long timestamp; the no-argument constructor leaves
     * both at 0, and the builder uses that for the default window.
     */
    public static class TimedValue {

        public int value;

        public long timestamp;

        public TimedValue() {
        }

        public TimedValue(int value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }

    }

}
