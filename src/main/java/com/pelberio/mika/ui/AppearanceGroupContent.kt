/*
 * Builds a radio list with one row per ThemeMode entry, in declaration order. The row whose mode
 * equals the value in the themeMode state is marked as selected, and a new choice is written
 * through the flags object.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.ui.components.RadioRow

/** 主题模式单选列表; 选中与当前不同的档时调 [FeatureFlags.setThemeMode]. */
@Composable
internal fun ColumnScope.AppearanceGroupContent(
  themeMode: State<ThemeMode>,
  flags: FeatureFlags,
) {
  // The click lambda reads themeMode.value when the row is tapped, not when it is composed, so
  // tapping the row that is already selected never calls setThemeMode. Only the entry at index 0
  // gets first = true, and only System shows a subtitle.
  ThemeMode.entries.forEachIndexed { idx, m ->
    RadioRow(
      title    = appearanceLabel(m),
      selected = m == themeMode.value,
      onClick  = remember(m, themeMode, flags) {
        { if (m != themeMode.value) flags.setThemeMode(m) }
      },
      subtitle   = if (m == ThemeMode.System) stringResource(R.string.appearance_system_detail) else null,
      first = idx == 0,
    )
  }
}
