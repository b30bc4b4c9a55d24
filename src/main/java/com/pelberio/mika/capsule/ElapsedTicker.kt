package com.pelberio.mika.capsule

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** A 1Hz epoch-millis clock for the elapsed readouts: after each tick it sleeps to the next
 * whole-second boundary, so it ticks in phase with the displayed seconds.
 */
internal suspend fun ProduceStateScope<Long>.tickElapsed(): Nothing {
  while (true) {
    value = System.currentTimeMillis()
    // At value 12,340 this sleeps 660 ms, waking on 13,000.
    delay(1000L - value % 1000L)
  }
}
