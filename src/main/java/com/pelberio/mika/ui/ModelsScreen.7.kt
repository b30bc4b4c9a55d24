package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaTheme

// 各サービスのモデル一覧画面（フィルタ付き）
@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    // The filter survives recreation via rememberSaveable, but the open sheet (using) does not, so
    // it closes after a configuration change.
    var filter by rememberSaveable { mutableStateOf("") }
    var using by remember { mutableStateOf<ModelOption?>(null) }
    val c = MikaTheme.colors
    val listState = ui.listing[p.id]
    val options = ui.sortedOptions(p)
    // Trimming makes a whitespace-only query show every model.
    val q = filter.trim()
    val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }

    PageBackground {
        // Insets for the navigation bar and keyboard keep the list's last rows visible above the
        // keyboard while typing a filter.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            TopBar(
                ModelsCopy.allModelsTitle(ModelsCopy.providerName(p)),
                MikaIcons.back, onBack, stringResource(R.string.back),
                actions = {
                    IconButton(
                        onClick = { actions.refresh() },
                        enabled = listState != ListState.Running,
                    ) {
                        Icon(MikaIcons.refresh, stringResource(R.string.refresh))
                    }
                },
            )
            Box(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)) {
                SearchField(
                    filter, { filter = it }, ModelsCopy.FILTER_HINT,
                    Modifier.testTag("all-models-filter"),
                )
            }
            when (listState) {
                ListState.Running -> FooterNote(ModelsCopy.LISTING)
                is ListState.Failed -> FooterNote(ModelSetupCopy.failed(listState.message), color = c.bad)
                else -> Unit
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 24.dp),
            ) {
                // Keys are model ids, so ids in the list must be unique; Compose rejects duplicate
                // keys in one LazyColumn.
                itemsIndexed(shown, key = { _, o -> o.id }) { i, o ->
                    val isDeprecated = o.id in DeprecatedModels.forProvider(p.id)
                    SelectableRow(
                        title = o.id,
                        // 非推奨 / 分析済みノート を行キャプションで伝える
                        caption = when {
                            // Deprecated wins over a note, so a deprecated model with notes still
                            // shows only the deprecated caption.
                            isDeprecated -> ModelSetupCopy.SUB_DEPRECATED
                            ModelNotes.ids.contains(o.id) -> ModelSetupCopy.SUB_HAS_NOTE
                            else -> null
                        },
                        onClick = { using = o },
                        shape = rowShape(i, shown.size),
                    )
                }
                // While filtering, the count is shown against the total, for example 3 of 40.
                // Otherwise only the total is shown.
                item {
                    FooterNote(
                        if (q.isNotEmpty()) ModelsCopy.filterCount(shown.size, options.size)
                        else ModelsCopy.modelCount(options.size),
                    )
                }
            }
        }
    }

    // モデル（⋯）→ 使う選択
    val chosen = using
    // The local val gives the callbacks a non-null model that later changes to using do not alter.
    if (chosen != null) {
        UseAsSheet(
            ui = ui,
            p = p,
            model = chosen.id,
            onUse = { role -> actions.use(role, chosen.id) },
            onVision = { actions.setVision(chosen.id, it) },
            onDismiss = { using = null },
        )
    }
}

/**
 * Only the first and last rows get rounded corners, so the rows read as one card. With n = 1, row
 * 0 is rounded on all four corners; with n = 3, row 1 is square.
 */
internal fun rowShape(i: Int, n: Int): RoundedCornerShape {
    val r = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (i == 0) r else 0.dp,
        topEnd = if (i == 0) r else 0.dp,
        bottomStart = if (i == n - 1) r else 0.dp,
        bottomEnd = if (i == n - 1) r else 0.dp,
    )
}
