/*
 * Shows each OperatingPace entry as a radio row with its label and detail subtitle, and marks the
 * entry equal to the current pace as selected.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.ui.components.RadioRow

/** 工作节奏单选列表, 每个 [OperatingPace] 一行. */
@Composable
internal fun ColumnScope.PaceGroupContent(
  operatingPace: OperatingPace,
  onOperatingPace: (OperatingPace) -> Unit,
) {
  // The remembered lambda is keyed only on the callback and the entry. It calls back on every tap,
  // including taps on the pace that is already selected, because there is no equality check.
  OperatingPace.entries.forEachIndexed { idx, p ->
    RadioRow(
      title    = paceLabel(p),
      selected = p == operatingPace,
      onClick  = remember(onOperatingPace, p) { { onOperatingPace(p) } },
      subtitle   = paceDetail(p),
      first = idx == 0,
    )
  }
}
