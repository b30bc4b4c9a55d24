package com.pelberio.mika.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.glassSource

/**
 * The message list, padded for the two floating glass layers: the top bar and
 * the composer report their measured heights and `contentPadding` keeps the first
 * message below the top bar and the last above the composer at rest.
 *
 * `ui` is passed as the state holder and read while the list is built, so the
 * items (the keyed empty state among them) follow its current value.
 */
@Composable
internal fun ChatScreenBody(
    menuOpen: Boolean, menuSwipeY: Animatable<Float, AnimationVector1D>, reduceMotion: Boolean,
    backdrop: GlassBackdrop?, listState: LazyListState, density: Density,
    ui: State<ChatUi>, input: MutableState<String>, vm: ChatViewModel,
    openRun: (String) -> Unit, loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String?, String) -> Unit, kept: KeptPage?,
    runMetrics: Map<String, RunMetrics>, phoneSetupNeeded: Boolean,
    onPhoneSetup: () -> Unit, onOpenSettings: () -> Unit,
    voicePressing: MutableState<Boolean>, topOverlayHeightPx: MutableIntState,
    composerHeightPx: MutableIntState,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .behindMenu(menuOpen) { menuSwipeY.value }
            .voiceDim(voicePressing.value, reduceMotion = reduceMotion)
            .glassSource(backdrop),
        state = listState,
        contentPadding = PaddingValues(
            // Extra space between each overlay and the nearest message.
            start = 16.dp, top = with(density) { topOverlayHeightPx.intValue.toDp() + 4.dp },
            end = 16.dp, bottom = with(density) { composerHeightPx.intValue.toDp() + 12.dp },
        ),
    ) {
        // The empty state shows only with no exchanges and no block. A blocked notice replaces it
        // rather than sitting below it.
        if (ui.value.exchanges.isEmpty() && ui.value.blocked == null) {
            item(key = "empty") { ChatEmptyState(input = input, ui = ui) }
        }
        // Only the last exchange can show phone operation. A missing runId or metrics entry passes
        // null to turn.
        ui.value.exchanges.forEachIndexed { index, ex ->
            exchange(
                index, ex, ui.value.conversationId, ui.value.takeoverStage, vm, reduceMotion,
                index == ui.value.exchanges.lastIndex && ui.value.operatingPhone,
                openRun, loadSource, openSource, kept,
                ConversationTokens.turn(ex.runId?.let(runMetrics::get)),
            )
        }
        // Needs at least one exchange, so the prompt never appears together with the empty state.
        if (phoneSetupNeeded && ui.value.exchanges.isNotEmpty()) item(key = "phone-setup") {
            PhoneSetupPrompt(onPhoneSetup)
        }
        // Placed last, so the notice sits below every exchange and the setup prompt.
        ui.value.blocked?.let { item(key = "blocked") { BlockedNotice(it, vm, onOpenSettings) } }
    }
}
