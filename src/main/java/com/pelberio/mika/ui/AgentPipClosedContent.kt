package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Closed state: the small pip kept at the bottom end edge, above the bottom inset.
 *
 * @param pip UI snapshot: must be provided
 * @param reduceMotion Reduce motion: must be provided
 * @param bottomInset Bottom inset in pixels: must be provided
 * @param onReopen Handles reopen: must be provided
 * @param onAttention Handles attention: must be provided
 */
@Composable
fun AnimatedVisibilityScope.AgentPipClosedContent(
    pip: PipUi,
    reduceMotion: Boolean,
    bottomInset: Float,
    onReopen: () -> Unit,
    onAttention: () -> Unit,
) {
    // Padding takes dp, but the inset arrives in pixels; for example, 72px at density 3 becomes
    // 24dp, so the bottom padding is 36dp.
    val bottomDp = with(LocalDensity.current) { bottomInset.toDp() }
    // Only NeedsYou mode shows the pip as needing attention; every other mode is shown as plain.
    val needsYou = pip.mode == PipMode.NeedsYou
    ClosedPip(
        needsYou = needsYou,
        reduceMotion = reduceMotion,
        modifier = Modifier.padding(end = 12.dp, bottom = bottomDp + 12.dp),
        onReopen = onReopen,
        onAttention = onAttention,
    )
}
