package com.pelberio.mika.capsule

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin

/**
 * The card's transform origin for a given card size, as computed by the controller.
 */
internal class CapsuleCardOrigin(private val controller: CapsuleController) : (Size) -> TransformOrigin {
    /**
     * Reads the controller on every call, so the origin follows its current state.
     */
    override fun invoke(size: Size) = controller.cardOrigin(size)
}
