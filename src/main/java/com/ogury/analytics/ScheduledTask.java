/*
 * Value holder for a task identified only by its name string.
 */
package com.ogury.analytics;

public class ScheduledTask {

    public String name;

    public ScheduledTask(String name) {
        this.name = name;
    }
}
