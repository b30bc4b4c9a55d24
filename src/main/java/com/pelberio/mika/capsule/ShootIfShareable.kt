package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.MainShot
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.ScreenRead
import com.pelberio.mika.settings.AppAccessStore

/**
 * Shoot the main screen only while its source apps still are [sources] and every one of them
 * may be shared — else `null`, and nothing is shot.
 */
internal suspend fun shootIfShareable(
  service: ScreenAccessibility,
  sources: Set<String>,
  store: AppAccessStore,
): Pair<MainShot, ScreenRead>? {
  // Compare the sets, not their order.
  val still = MainScreenCapture.sourcePackages(service)
  // The sources are re-read just before shooting, so an app switch or a revoked share permission
  // since [sources] was taken cancels the shot.
  if (still != sources || sources.any { !store.current().canShare(it) }) return null
  return MainScreenCapture.shoot(service)
}
