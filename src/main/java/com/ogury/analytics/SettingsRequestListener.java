/*
 * Declares an empty interface with no methods.
 */
package com.ogury.analytics;

public interface SettingsRequestListener {
}
