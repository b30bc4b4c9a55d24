/*
 * Lists every AppLanguage entry as a radio row, selects the row equal to the passed language, and
 * reports new picks through the callback. Only the System entry shows a detail subtitle.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.components.RadioRow

/** 应用语言单选列表; 选中与当前不同的语言时回调 [onLanguage]. */
@Composable
internal fun ColumnScope.LanguageGroupContent(
  language: AppLanguage,
  onLanguage: (AppLanguage) -> Unit,
) {
  // Here language is a plain value, not a State, so it is a remember key. Each language change
  // rebuilds the lambda, and its equality check then compares against the current language.
  AppLanguage.entries.forEachIndexed { idx, l ->
    RadioRow(
      title    = languageLabel(l),
      selected = l == language,
      onClick  = remember(l, language, onLanguage) {
        { if (l != language) onLanguage(l) }
      },
      subtitle   = if (l == AppLanguage.System) stringResource(R.string.language_system_detail) else null,
      first = idx == 0,
    )
  }
}
