package com.belrorix.adkit.dagger

import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.Pw
import com.belrorix.adkit.internal.Ww
import com.belrorix.adkit.internal.Yf
import com.belrorix.adkit.internal.pg

/** The kit's application-wide objects, and the session component each ad screen is injected from. */
object AdKitApplication {
  /** The latest loaded ad: the ad loader puts it here. */
  val latestAds = Pw<AdKitAd>()
  val logger = pg()
  val scheduler = Yf()
  val internalEventSubject = Ww<InternalAdKitEvent>()

  fun createAdKitSession(): AdKitSessionComponent = AdKitSessionComponent(this)
}
