/*
 * Ties a SettingsFetchTask callback to the SettingsStore that started the fetch.
 */
package com.ogury.analytics;

public class StoreFetchCallback implements SettingsFetchTask.Callback {

    public final SettingsStore store;

    public StoreFetchCallback(SettingsStore store) {
        this.store = store;
    }
}
