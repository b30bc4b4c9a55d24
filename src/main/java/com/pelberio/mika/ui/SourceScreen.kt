package com.pelberio.mika.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The source of one answer: the evidence of run [runId], or, for an answer saved before runs kept
 * their events, the [legacySlot] text it was stored with.
 */
class SourceViewModel(
    private val runStore: RunStore,
    val runId: String?,
    val legacySlot: String?,
    private val appLabel: (String) -> String,
) {
    /** Reads the run's events off the main thread; empty without a run. */
    suspend fun load(): EvidenceSource = withContext(Dispatchers.IO) {
        val id = runId ?: return@withContext EvidenceSource(emptyList())
        runCatching { evidenceSource(runStore.events(id), appLabel) }.getOrDefault(EvidenceSource(emptyList()))
    }
}

@Composable
fun SourceScreen(vm: SourceViewModel, onBack: () -> Unit) {
    val c = MikaTheme.colors
    // null while loading.
    val source by produceState<EvidenceSource?>(null, vm) { value = vm.load() }
    SubPage(title = stringResource(R.string.source_title), onBack = onBack) {
        val s = source
        when {
            s == null -> EmptyNote(stringResource(R.string.source_loading))
            !s.isEmpty -> GroupCard {
                s.items.forEachIndexed { i, item ->
                    ListRow(
                        null,
                        title = item.text,
                        subtitle = listOfNotNull(stringResource(R.string.source_step, item.step), item.place).joinToString(" · "),
                        first = i == 0,
                    )
                }
            }
            vm.legacySlot != null -> GroupCard {
                Text(vm.legacySlot, style = MikaType.body, color = c.ink, modifier = Modifier.padding(16.dp).testTag("source-legacy"))
            }
            else -> EmptyNote(stringResource(R.string.source_empty))
        }
    }
}
