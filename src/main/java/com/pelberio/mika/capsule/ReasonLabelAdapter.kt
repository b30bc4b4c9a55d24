/*
 * Lets a CapsuleController serve as a (String) -> String? function, with a null label passed
 * straight through.
 */
package com.pelberio.mika.capsule

/** Function reference to [CapsuleController.reasonLabel]. */
internal class ReasonLabelAdapter(private val receiver: CapsuleController) : (String) -> String? {
  override fun invoke(reason: String): String? = receiver.reasonLabel(reason)
}
