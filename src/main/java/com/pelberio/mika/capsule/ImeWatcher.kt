package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.overlays

/** Re-places the capsule whenever the keyboard's top edge changes. */
class ImeWatcher(
    private val service: ScreenAccessibility,
    private val controller: CapsuleController,
) {
    suspend fun run() {
        service.overlays().imeTop().collect { top ->
            controller.imeTop = top
            // imeTop is set before place() so placing sees the latest keyboard top.
            controller.place()
        }
    }
}
