package com.pelberio.mika.capsule

import kotlinx.coroutines.delay

/** Fade once three seconds of idling have passed in all, [idleFor] of which already have. */
internal suspend fun fadeAfterIdle(controller: CapsuleController, idleFor: Long) {
  // At idleFor 3000 or more, delay returns at once and fade follows.
  delay(3000L - idleFor)
  controller.fade()
}
