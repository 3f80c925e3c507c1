/*
 * build wraps toJson so that callers only ever see PayloadException. parse starts from a fresh
 * RemoteSettings.Builder, overwrites its settings key by key, and then builds. Rules, events and
 * entries travel as lists of names, ids and codes as plain number arrays, and the window as a
 * nested object with value and timestamp.
 */
package com.ogury.analytics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteSettings to JSON and back, one key per field.
 */
public class PayloadJsonBuilder {

    public Context context;

    public PayloadJsonBuilder(Context context) {
        this.context = context;
    }

    public JSONObject build(RemoteSettings s) throws PayloadException {
        try {
            return toJson(s);
        } catch (JSONException e) {
            throw new PayloadException(e);
        }
    }

    public JSONObject toJson(RemoteSettings s) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", s.token);
        json.put("restricted", s.restricted);
        json.put("expiresAt", s.expiresAt);
        json.put("labelRequired", s.labelRequired);
        json.put("label", s.label);
        json.put("tag", s.tag);
        JSONArray rules = new JSONArray();
        // Only each rule's name is written; parse rebuilds the rules from these names.
        for (ScheduledTask rule : s.rules) rules.put(rule.name);
        json.put("rules", rules);
        json.put("eventsRequired", s.eventsRequired);
        JSONArray events = new JSONArray();
        for (TrackedEvent event : s.events) events.put(event.name);
        json.put("events", events);
        // With no window the key is left out, and parse then keeps whatever window the new builder
        // holds.
        if (s.window != null) json.put("window", new JSONObject().put("value", s.window.value).put("timestamp", s.window.timestamp));
        json.put("clientId", s.clientId);
        json.put("keyRequired", s.keyRequired);
        json.put("key", s.key);
        // new JSONArray copies the ids collection element by element.
        json.put("ids", new JSONArray(s.ids));
        json.put("codes", new JSONArray(s.codes));
        json.put("hasDetails", s.hasDetails);
        JSONArray entries = new JSONArray();
        for (CallbackEntry entry : s.entries) entries.put(entry.name);
        json.put("entries", entries);
        json.put("entryId", s.entryId);
        json.put("level", s.level);
        json.put("primaryUrl", s.primaryUrl);
        json.put("secondaryUrl", s.secondaryUrl);
        json.put("width", s.width);
        json.put("height", s.height);
        // The policy is stored as its interval alone, a plain number under the key policy.
        json.put("policy", s.policy.interval);
        return json;
    }

    public RemoteSettings parse(JSONObject json) throws PayloadException, JSONException {
        RemoteSettings.Builder builder = new RemoteSettings.Builder();
        RemoteSettings s = builder.settings;
        // Passing the builder's current value as the fallback keeps that default when the key is
        // absent; for example, JSON without a token leaves the builder's token unchanged.
        s.token = json.optString("token", s.token);
        // optBoolean gives false for a missing or unreadable key, so absent flags parse as false.
        s.restricted = json.optBoolean("restricted");
        // A missing expiresAt becomes 0.
        s.expiresAt = json.optLong("expiresAt");
        s.labelRequired = json.optBoolean("labelRequired");
        s.label = json.optString("label", s.label);
        s.tag = json.optString("tag", s.tag);
        JSONArray array = json.optJSONArray("rules");
        // The array != null test in the loop condition makes a missing array add nothing; names
        // are appended to the builder's list.
        for (int i = 0; array != null && i < array.length(); i++) s.rules.add(new ScheduledTask(array.getString(i)));
        s.eventsRequired = json.optBoolean("eventsRequired");
        array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) s.events.add(new TrackedEvent(array.getString(i)));
        JSONObject window = json.optJSONObject("window");
        // A missing value or timestamp inside the window becomes 0.
        if (window != null) s.window = new RemoteSettings.TimedValue(window.optInt("value"), window.optLong("timestamp"));
        s.clientId = json.optString("clientId", s.clientId);
        s.keyRequired = json.optBoolean("keyRequired");
        s.key = json.optString("key", s.key);
        array = json.optJSONArray("ids");
        // getInt throws JSONException for an element that cannot be read as a number, and parse
        // passes it on to its caller.
        for (int i = 0; array != null && i < array.length(); i++) s.ids.add(array.getInt(i));
        array = json.optJSONArray("codes");
        for (int i = 0; array != null && i < array.length(); i++) s.codes.add(array.getInt(i));
        s.hasDetails = json.optBoolean("hasDetails");
        array = json.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) s.entries.add(new CallbackEntry(array.getString(i)));
        s.entryId = json.optString("entryId", s.entryId);
        s.level = json.optInt("level");
        s.primaryUrl = json.optString("primaryUrl", s.primaryUrl);
        s.secondaryUrl = json.optString("secondaryUrl", s.secondaryUrl);
        s.width = json.optInt("width");
        s.height = json.optInt("height");
        // A missing policy key passes 0 to SettingsPolicy.
        s.policy = new SettingsPolicy(json.optInt("policy"));
        return builder.build();
    }
}
