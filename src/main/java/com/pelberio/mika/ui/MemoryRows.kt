package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Test tags the review pages put on their parts. */
object TestTags {
    const val PendingSkillPreview = "pending-skill-preview"
    const val PendingSkillPreviewMarkdown = "pending-skill-preview-markdown"
}

/** The row that opens the add-memory dialog. */
@Composable
internal fun ColumnScope.memoryAddRow(onClick: () -> Unit) {
    ListRow(MikaIcons.plus, title = stringResource(R.string.memory_add), first = true, accent = true, onClick = onClick)
}

/** The pending memories, each opening its review. */
@Composable
internal fun ColumnScope.memoryPendingRows(ui: MemoryUi, onOpen: (Row) -> Unit) {
    ui.pending.forEachIndexed { i, r ->
        ListRow(null, title = pendingTitle(r.content), subtitle = r.source.ifBlank { null }, first = i == 0, chevron = true, onClick = { onOpen(r) })
    }
}

/** The use-memory switch and the clear-everything row. */
@Composable
internal fun ColumnScope.memorySwitchRows(vm: MemoryViewModel, ui: MemoryUi) {
    ListRow(
        null, title = stringResource(R.string.memory_use), subtitle = stringResource(R.string.memory_use_sub), first = true,
        trailing = { MikaSwitch(ui.switches.useMemory, vm::setUseMemory) },
    )
    ListRow(null, title = stringResource(R.string.memory_clear_all), titleColor = MikaTheme.colors.bad, onClick = vm::startClear)
}

/** Saved web logins and routes, each with its count when known. */
@Composable
internal fun ColumnScope.savedDataRows(
    webSitesCount: Int?,
    routes: Int?,
    onOpenWebSites: () -> Unit,
    onOpenRoutes: () -> Unit,
) {
    ListRow(
        null, title = stringResource(R.string.settings_web_logins), first = true, chevron = true, onClick = onOpenWebSites,
        detail = webSitesCount?.let { pluralStringResource(R.plurals.settings_count_sites, it, it) },
    )
    ListRow(
        null, title = stringResource(R.string.settings_routes), chevron = true, onClick = onOpenRoutes,
        detail = routes?.let { pluralStringResource(R.plurals.settings_count_routes, it, it) },
    )
}

/** Says the memory file could not be read and was set aside. */
@Composable
internal fun BrokenNoticeText() {
    Text(
        stringResource(R.string.memory_broken_notice),
        color = MikaTheme.colors.warn, style = MikaType.hint,
        modifier = Modifier.padding(16.dp),
    )
}

/** A multi-line field for a skill's raw markdown. */
@Composable
internal fun MarkdownEditField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) }, minLines = 6, maxLines = 16,
        textStyle = MikaType.hint, modifier = Modifier.fillMaxWidth(),
    )
}

/** Shows [MemoryScreen] with [composer]; what the restart callbacks run. */
@Suppress("UNCHECKED_CAST")
private fun memoryScreenRestart(
    model: MemoryViewModel, onBack: () -> Unit, webSitesCount: Int?, onOpenWebSites: () -> Unit,
    routes: Int?, onOpenRoutes: () -> Unit, title: String, intro: ((Composer?, Int?) -> Unit)?,
    changed: Int, composer: Composer?,
): Any {
    val screen: @Composable () -> Unit = {
        val c = currentComposer
        MemoryScreen(
            model, onBack, webSitesCount, onOpenWebSites, routes, onOpenRoutes, title,
            intro?.let { f -> @Composable { f(c, 0) } },
        )
    }
    (screen as (Composer, Int) -> Unit)(composer ?: return Unit, changed or 1)
    return Unit
}

internal fun memoryScreenRestartFirst(
    model: MemoryViewModel, onBack: () -> Unit, webSitesCount: Int?, onOpenWebSites: () -> Unit, routes: Int?,
    onOpenRoutes: () -> Unit, title: String, intro: (Composer?, Int?) -> Unit, changed: Int, changed1: Int,
    composer: Composer?, force: Int?,
): Any = memoryScreenRestart(model, onBack, webSitesCount, onOpenWebSites, routes, onOpenRoutes, title, intro, changed, composer)

internal fun memoryScreenRestartSecond(
    model: MemoryViewModel, onBack: () -> Unit, webSitesCount: Int?, onOpenWebSites: () -> Unit, routes: Int?,
    onOpenRoutes: () -> Unit, title: String, intro: (Composer?, Int?) -> Unit, changed: Int, changed1: Int,
    composer: Composer?, force: Int?,
): Any = memoryScreenRestart(model, onBack, webSitesCount, onOpenWebSites, routes, onOpenRoutes, title, intro, changed, composer)

internal fun memoryScreenRestartThird(
    model: MemoryViewModel, onBack: () -> Unit, webSitesCount: Int?, onOpenWebSites: () -> Unit, routes: Int?,
    onOpenRoutes: () -> Unit, title: String, intro: (Composer?, Int?) -> Unit, changed: Int, changed1: Int,
    composer: Composer?, force: Int?,
): Any = memoryScreenRestart(model, onBack, webSitesCount, onOpenWebSites, routes, onOpenRoutes, title, intro, changed, composer)
