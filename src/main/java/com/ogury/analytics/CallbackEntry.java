/*
 * Wraps one name; PayloadJsonBuilder writes and reads these entries by name alone.
 */
package com.ogury.analytics;

public class CallbackEntry {

    public String name;

    public CallbackEntry(String name) {
        this.name = name;
    }
}
