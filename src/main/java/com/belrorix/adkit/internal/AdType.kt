package com.belrorix.adkit.internal

/** Ad types: a video, an app-install ad, a web page, and no fill (nothing to show, only tracked). */
enum class AdType {
  /**
   * AdKitAd.adType is null for any type outside this list.
   */
  THREE_V,
  APP_INSTALL,
  REMOTE_WEBPAGE,
  NO_FILL
}
