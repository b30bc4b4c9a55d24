package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import kotlinx.coroutines.flow.StateFlow

/**
 * Token use per provider and model, as the ledger counted it. A provider is named as it is set up
 * now, or by the name it had when the calls were made.
 */
@Composable
fun UsageScreen(usageStore: UsageLedger, providers: StateFlow<List<Provider>>, onBack: () -> Unit) {
    val current by providers.collectAsState()
    val usage = remember(usageStore) { usageStore.providers() }
    PageScaffold(stringResource(R.string.usage_title), onBack) {
        if (usage.all { it.models.isEmpty() }) {
            EmptyNote(stringResource(R.string.usage_empty))
            return@PageScaffold
        }
        usage.filter { it.models.isNotEmpty() }.forEach { p ->
            GroupLabel(current.firstOrNull { it.id == p.providerId }?.name ?: p.name)
            GroupCard {
                p.models.sortedByDescending { it.inputTokens + it.outputTokens }.forEachIndexed { i, m ->
                    ListRow(
                        icon = null,
                        title = m.model,
                        subtitle = stringResource(
                            R.string.usage_model_line,
                            UsageCopy.tokens(m.inputTokens),
                            UsageCopy.tokens(m.outputTokens),
                        ),
                        detail = if (m.callsWithoutUsage > 0) stringResource(R.string.usage_unreported, m.callsWithoutUsage) else null,
                        first = i == 0,
                    ) { RowValue(stringResource(R.string.usage_calls, m.calls)) }
                }
            }
        }
        FooterNote(stringResource(R.string.usage_note))
    }
}
