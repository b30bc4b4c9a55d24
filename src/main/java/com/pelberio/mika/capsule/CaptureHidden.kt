/*
 * Hands the check-then-shoot step to CapsuleController.captureScreenHidden along with the overlay
 * window, and returns whatever that call returns.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.MainShot
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.ScreenRead
import com.pelberio.mika.settings.AppAccessStore

/** Run [shootIfShareable] through the controller's hidden capture on [window]. */
internal suspend fun captureHidden(
  window: OverlayWindow,
  service: ScreenAccessibility,
  sources: Set<String>,
  store: AppAccessStore,
): Pair<MainShot, ScreenRead>? =
  CapsuleController.captureScreenHidden(window) {
    // Yields null, with nothing shot, when the source apps changed or any of them may not be
    // shared.
    shootIfShareable(service, sources, store)
  }
