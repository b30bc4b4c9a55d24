/*
 * Returns a copy of the capsule row with its steer notes replaced.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.task.SteerNote

internal fun CapsuleRun.capsuleControllerRunsSteers(steers: List<SteerNote>) = copy(steers = steers)
