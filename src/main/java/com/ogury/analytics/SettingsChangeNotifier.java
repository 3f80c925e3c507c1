package com.ogury.analytics;

/**
 * Tells the app's listener of the settings now held.
 */
public class SettingsChangeNotifier implements Runnable {

    @Override
    public void run() {
        SettingsController controller = SettingsController.instance;
        // Does nothing until a controller has started and a listener is set. It passes the store's
        // settings, not the active ones.
        if (controller != null && controller.listener != null) controller.listener.onSettingsLoaded(controller.store.settings);
    }
}
