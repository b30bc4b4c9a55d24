/*
 * Connects the app's chat state to ChatScreen for the chat route and turns its callbacks into
 * navigation pushes. Callbacks that open a run or a source first write the chosen ids into the
 * caller's shared MutableState holders, then push the route. The destination screen can therefore
 * read the values set just before it opened. Each lambda is remembered against the state and nav
 * it captures, so recomposition passes ChatScreen the same instances until those inputs change.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
internal fun ChatRouteContent(app: MikaApp, check: Prerequisites.Check, nav: NavStack, currentRunId: MutableState<String?>, onFix: (Fix) -> Unit, context: Context, sourceRunId: MutableState<String?>, sourceLegacyText: MutableState<String?>, phoneSetupNeeded: State<Boolean>, status: State<SystemStatus>, openDrawer: () -> Unit) {
    val chat = app.chat
    val liveFrames = app.taskState.frames
    val webScreenOpen = app.tasks.webScreenOpen
    val reduceMotion = MikaTheme.reduceMotion
    val openSettings = remember(nav) { { nav.push(Route.Settings) } }
    val openRun = remember(currentRunId, nav) { { runId: String ->
        currentRunId.value = runId
        nav.push(Route.Run)
    } }
    // The inline setup prompt appears only while setup is needed and the built-in shell is not
    // Running; needed with the shell Running gives false.
    val showInlinePhoneSetup = phoneSetupNeeded.value && status.value.builtinShell != BuiltinShellStatus.Running
    val openPhoneSetup = remember(onFix) { { onFix(Fix.OpenPhoneSetup) } }
    val loadSource = remember<suspend (String) -> EvidenceSource>(context) { { runId -> loadEvidenceSource(context, runId) } }
    val openSource = remember(sourceRunId, sourceLegacyText, nav) { { runId: String?, legacyText: String? ->
        sourceRunId.value = runId
        sourceLegacyText.value = legacyText
        nav.push(Route.Source)
    } }
    val voice = app.voice
    val openSpeechModel = remember(nav) { { nav.push(Route.SpeechModel) } }
    ChatScreen(
        vm = chat, issue = check, onFix = onFix, phoneSetupNeeded = showInlinePhoneSetup, status = status.value,
        onOpenDrawer = openDrawer, onOpenRun = openRun, onOpenSource = openSource, onOpenLink = { openInBrowser(context, it) },
        onOpenSpeechModel = openSpeechModel, onOpenSettings = openSettings,
    )
}
