/*
 * Reports a failed settings save to ErrorReporter with reason 1, using a new PayloadException when
 * no error was captured.
 */
package com.ogury.analytics;

public class SettingsSaveCallback {

    public final SettingsStore store;

    public SettingsSaveCallback(SettingsStore store) {
        this.store = store;
    }

    public void onSaved(boolean saved, Exception error) {
        if (!saved) ErrorReporter.report(error != null ? error : new PayloadException(), 1);
    }
}
