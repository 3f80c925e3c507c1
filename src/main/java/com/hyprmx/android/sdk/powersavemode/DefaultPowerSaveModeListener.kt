/*
 * Keeps a flag that mirrors PowerManager's power save mode. The flag is read once at construction
 * and refreshed by a broadcast receiver on each mode change. The receiver is unregistered when the
 * scope's Job completes.
 */
package com.hyprmx.android.sdk.powersavemode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import app.powersave.PowerSaveModeListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Follows the system's power save mode changes until the scope ends.
 */
class DefaultPowerSaveModeListener(
    private val context: Context,
    private val powerManager: PowerManager,
    scope: CoroutineScope
) : PowerSaveModeListener {

    override var isPowerSaveModeEnabled: Boolean = powerManager.isPowerSaveMode
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent's contents are not used; the current mode is read back from PowerManager
            // instead.
            isPowerSaveModeEnabled = powerManager.isPowerSaveMode
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        scope.coroutineContext[Job]?.invokeOnCompletion { context.unregisterReceiver(receiver) }
    }
}
