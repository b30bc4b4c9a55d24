package com.pelberio.mika.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

/** The screens the running tasks work on, newest frame of each; a tap opens the task's chat. */
@Composable
fun ScreensScreen(taskState: TaskCenterState, back: () -> Unit, openChat: (String) -> Unit) {
    val runs by taskState.runs.collectAsState()
    PageScaffold(stringResource(R.string.screens_title), back) {
        if (runs.isEmpty()) {
            EmptyNote(stringResource(R.string.screens_empty))
            return@PageScaffold
        }
        runs.forEach { run -> GroupCard(Modifier.testTag("screen-${run.slot}")) { RunScreen(run, openChat) } }
    }
}

@Composable
private fun RunScreen(run: TaskRun, openChat: (String) -> Unit) {
    val state by run.state.collectAsState()
    val frame by run.frames.collectAsState()
    val working = state is TaskState.Running
    ListRow(
        icon = MikaIcons.screens,
        title = run.goal,
        subtitle = stringResource(if (working) R.string.screens_working else R.string.screens_waiting),
        first = true,
        tone = if (working) TileTone.Accent else TileTone.Warn,
        onClick = { openChat(run.conversationId) },
    ) { RowChevron() }
    frame?.let { bitmap ->
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(12.dp),
        )
    }
}
