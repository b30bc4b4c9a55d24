/*
 * Stores each collected bitmap as the controller's preview; each new emission replaces the
 * previous one.
 */
package com.pelberio.mika.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

class KeptPreviewCollector(
    private val controller: CapsuleController,
) : FlowCollector<Bitmap> {
    override suspend fun emit(value: Bitmap) {
        controller.preview = value
    }
}
