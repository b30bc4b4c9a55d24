package com.pelberio.mika.capsule

/** Function reference to [CapsuleController.back]. */
internal class BackAction(private val receiver: CapsuleController) : () -> Unit {
  /**
   * Each call goes to [receiver] directly; this holds no state of its own.
   */
  override fun invoke() = receiver.back()
}
