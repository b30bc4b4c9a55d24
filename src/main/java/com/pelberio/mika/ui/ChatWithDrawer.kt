package com.pelberio.mika.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** One saved conversation as the drawer lists it. */
data class DrawerConversation(
    val id: String,
    val title: String,
    val pinned: Boolean,
    /** True for the conversation the chat shows now. */
    val current: Boolean = false,
)

/** A drawer row's text: the title, marked when pinned. */
@Composable
fun ConversationRowContent(item: DrawerConversation) {
    val c = MikaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (item.pinned) {
            Icon(MikaIcons.pin, contentDescription = null, tint = c.ink3, modifier = Modifier.padding(end = 6.dp))
        }
        Text(
            item.title,
            style = MikaType.body,
            color = if (item.current) c.accent else c.ink,
            maxLines = 1,
        )
    }
}

/**
 * The chat inside a side drawer: the drawer opens the other pages and lists the saved
 * conversations (tap opens one, long press pins, renames or deletes it). [content] gets the
 * action that opens the drawer.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatWithDrawer(
    chat: ChatViewModel,
    issue: Prerequisites.Check,
    reduceMotion: Boolean,
    historyList: () -> List<ConversationSummary>,
    historyChanges: Flow<String>,
    getTitle: (String) -> String?,
    onOpenPlans: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenScreens: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    drawerDot: Boolean,
    reopenDrawer: Boolean,
    onDrawerReopened: () -> Unit,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val c = MikaTheme.colors
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val ui by chat.ui.collectAsState()
    var history by remember { mutableStateOf<List<ConversationSummary>>(emptyList()) }
    // Read off the main thread at first and again on every change the store reports.
    LaunchedEffect(historyChanges) {
        history = withContext(Dispatchers.IO) { historyList() }
        historyChanges.collect { history = withContext(Dispatchers.IO) { historyList() } }
    }
    // Back from a page opened from the drawer lands on the chat with the drawer open again.
    LaunchedEffect(reopenDrawer) {
        if (reopenDrawer) {
            if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
            onDrawerReopened()
        }
    }
    val close: (() -> Unit) -> Unit = { then -> scope.launch { drawer.close(); then() } }
    var menuFor by remember { mutableStateOf<Pair<DrawerConversation, Rect>?>(null) }
    var renaming by remember { mutableStateOf<DrawerConversation?>(null) }
    val items = history
        .map { DrawerConversation(it.id, getTitle(it.id) ?: ChatCopy.plainTitle(it.title), it.pinnedAt != null, it.id == ui.conversationId) }
        .sortedByDescending { it.pinned }

    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = c.bg, modifier = Modifier.width(300.dp).testTag("chat-drawer")) {
                Column(Modifier.fillMaxHeight().padding(horizontal = 8.dp, vertical = 12.dp)) {
                    ListRow(MikaIcons.plus, title = stringResource(R.string.drawer_new_chat), first = true,
                        onClick = { close { chat.newConversation() } })
                    ListRow(MikaIcons.alarm, title = stringResource(R.string.drawer_plans), onClick = { close(onOpenPlans) })
                    ListRow(MikaIcons.sparkle, title = stringResource(R.string.drawer_memory), onClick = { close(onOpenMemory) })
                    ListRow(MikaIcons.globe, title = stringResource(R.string.drawer_browser), onClick = { close(onOpenBrowser) })
                    ListRow(MikaIcons.screens, title = stringResource(R.string.drawer_screens), onClick = { close(onOpenScreens) })
                    ListRow(MikaIcons.settings, title = stringResource(R.string.drawer_settings),
                        tone = if (issue.blockers.isNotEmpty()) com.pelberio.mika.ui.components.TileTone.Warn
                        else com.pelberio.mika.ui.components.TileTone.Neutral,
                        onClick = { close(onOpenSettings) })
                    ListRow(MikaIcons.info, title = stringResource(R.string.drawer_about), onClick = { close(onOpenAbout) }) {
                        if (drawerDot) Text("●", color = c.accent, style = MikaType.hint)
                    }
                    Text(
                        stringResource(R.string.drawer_history), style = MikaType.hint, color = c.ink3,
                        modifier = Modifier.padding(start = 12.dp, top = 16.dp, bottom = 6.dp),
                    )
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        items(items, key = { it.id }) { item ->
                            var bounds by remember { mutableStateOf(Rect.Zero) }
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .onGloballyPositioned { bounds = Rect(it.positionInWindow(), it.size.toSize()) }
                                    .combinedClickable(
                                        onClick = { close { chat.openConversation(item.id) } },
                                        onLongClick = { menuFor = item to bounds },
                                    )
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                                    .testTag("drawer-conversation"),
                            ) { ConversationRowContent(item) }
                        }
                    }
                }
            }
        },
    ) {
        content { scope.launch { if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open() } }
    }

    menuFor?.let { (item, bounds) ->
        ConversationMenu(
            item = item,
            bounds = bounds,
            progress = { 1f },
            onPin = { chat.setPinned(item.id, !item.pinned); menuFor = null },
            onRename = { renaming = item; menuFor = null },
            onDelete = { chat.deleteConversation(item.id); menuFor = null },
            onDismiss = { menuFor = null },
        )
    }
    renaming?.let { item ->
        var title by remember(item.id) { mutableStateOf(item.title) }
        MikaDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.drawer_rename_title)) },
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = { chat.renameConversation(item.id, title.trim()); renaming = null },
                    enabled = title.isNotBlank(),
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
