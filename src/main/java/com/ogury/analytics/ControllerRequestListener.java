/*
 * A settings request listener bound to one SettingsController, held in a final field.
 */
package com.ogury.analytics;

public class ControllerRequestListener implements SettingsRequestListener {

    public final SettingsController controller;

    public ControllerRequestListener(SettingsController controller) {
        this.controller = controller;
    }
}
