package app.powersave

/**
 * Tells whether the device is in power save mode.
 */
interface PowerSaveModeListener {
    /**
     * A property, so each read gives the state at that moment.
     */
    val isPowerSaveModeEnabled: Boolean
}
