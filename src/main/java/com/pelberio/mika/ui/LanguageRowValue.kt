/*
 * Shows the chosen app language's label, then a chevron, as trailing content for the language
 * settings row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

@Composable
internal fun RowScope.LanguageRowValue(
    language: AppLanguage,
) {
    RowValue(languageLabel(language))
    RowChevron()
}
