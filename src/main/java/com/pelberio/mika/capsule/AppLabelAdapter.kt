/*
 * Lets a CapsuleController be passed wherever a (String) -> String function is expected.
 */
package com.pelberio.mika.capsule

/** Function reference to [CapsuleController.appLabel]. */
internal class AppLabelAdapter(private val receiver: CapsuleController) : (String) -> String {
  override fun invoke(pkg: String): String = receiver.appLabel(pkg)
}
