/*
 * Lets a ToolLabels instance be passed wherever a (String) -> String function is expected.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.ui.ToolLabels

/** Function reference to [ToolLabels.label]. */
internal class ToolLabelAdapter(private val receiver: ToolLabels) : (String) -> String {
  override fun invoke(name: String): String = receiver.label(name)
}
