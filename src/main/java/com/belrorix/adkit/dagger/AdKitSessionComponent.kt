/*
 * Fills an ad screen's injected fields. The logger, scheduler, latest-ad holder and event subject
 * are AdKitApplication's shared instances, while each call builds four new players on that subject
 * and logger.
 */
package com.belrorix.adkit.dagger

import com.belrorix.adkit.external.InterstitialAdsActivity
import com.belrorix.adkit.player.AppInstallAdPlayer
import com.belrorix.adkit.player.NoFillAdPlayer
import com.belrorix.adkit.player.ThreeVAdPlayer
import com.belrorix.adkit.player.WebViewAdPlayer

/** One ad session: sets the @Inject fields of the ad screen, with players of its own. */
class AdKitSessionComponent(private val app: AdKitApplication) {
  fun inject(activity: InterstitialAdsActivity) {
    // These are the same instances for every screen, so the AdSessionClosed events sent by any
    // player travel on the one application-wide subject.
    activity.latestAds = app.latestAds
    activity.logger = app.logger
    activity.scheduler = app.scheduler
    activity.internalEventSubject = app.internalEventSubject
    // The players are new on each inject call, so state such as a media player or WebView is never
    // shared between screens.
    activity.appInstallAdPlayer = AppInstallAdPlayer(app.internalEventSubject, app.logger)
    activity.threeVAdPlayer = ThreeVAdPlayer(app.internalEventSubject, app.logger)
    activity.noFillAdPlayer = NoFillAdPlayer(app.internalEventSubject, app.logger)
    activity.webviewAdPlayer = WebViewAdPlayer(app.internalEventSubject, app.logger)
  }
}
