package com.belrorix.adkit.dagger

import com.belrorix.adkit.external.AdKitAd
import com.belrorix.adkit.external.InternalAdKitEvent
import com.belrorix.adkit.internal.AdKitLogger
import com.belrorix.adkit.internal.AdKitSchedulers
import com.belrorix.adkit.internal.LatestValue
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/** The kit's application-wide objects, and the session component each ad screen is injected from. */
object AdKitApplication {
  /** The latest loaded ad: the ad loader puts it here. */
  val latestAds = LatestValue<AdKitAd>()
  val logger = AdKitLogger()
  val scheduler = AdKitSchedulers()
  /**
   * toSerialized lets several threads emit, as NoFillAdPlayer does from its own thread. A bare
   * PublishSubject must not be called concurrently.
   */
  val internalEventSubject: Subject<InternalAdKitEvent> = PublishSubject.create<InternalAdKitEvent>().toSerialized()

  /**
   * Each call makes a new component, so each session gets new players.
   */
  fun createAdKitSession(): AdKitSessionComponent = AdKitSessionComponent(this)
}
