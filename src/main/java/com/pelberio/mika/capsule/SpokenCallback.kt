/*
 * Implements a two-argument function type, so an instance can be passed wherever a drop-and-state
 * callback is expected.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.voice.HoldToTalk

/** Forwards a spoken instruction to [CapsuleController.spoken]. */
class SpokenCallback(
    private val controller: CapsuleController,
) : (CapsuleVoice.Drop, HoldToTalk.State) -> Unit {
    override fun invoke(drop: CapsuleVoice.Drop, state: HoldToTalk.State) = controller.spoken(drop, state)
}
