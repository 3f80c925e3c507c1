package com.belrorix.adkit.internal

/** Why an ad's play is stopped. */
enum class StopReason {
  /**
   * Passed to stopAdPlay when the ad screen goes to the background.
   */
  BACKGROUND
}
