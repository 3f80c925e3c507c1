/*
 * Value holder for an event identified only by its name.
 */
package com.ogury.analytics;

public class TrackedEvent {

    public String name;

    public TrackedEvent(String name) {
        this.name = name;
    }
}
