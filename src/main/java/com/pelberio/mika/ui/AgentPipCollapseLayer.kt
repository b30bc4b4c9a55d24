package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Full-size shaded layer that collapses the view on tap.
 *
 * @param onCollapse Handles collapse: must be provided
 */
@Composable
fun AnimatedVisibilityScope.AgentPipCollapseLayer(onCollapse: () -> Unit) {
    // Filling the whole container lets a tap anywhere outside the pip reach this layer.
    Box(
        Modifier
            .fillMaxSize()
            .background(MikaTheme.colors.floatShadow.copy(alpha = 0.12f))
            .pointerInput(Unit) {
                detectCollapseTap(onCollapse)
            },
    )
}
