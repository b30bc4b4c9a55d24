package com.pelberio.mika.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** How long a press may last and still count as a tap. */
private const val TAP_WINDOW_MS = 300L

private suspend fun AwaitPointerEventScope.holdGesture(
    onTap: () -> Unit,
    vh: VoiceHold,
    threshold: Float,
) {
    val down = awaitFirstDown()
    down.consume()

    // true: lifted in the window (a tap); false: lost or moved past touch slop;
    // null: the window expired with the finger still down (a hold).
    val outcome = withTimeoutOrNull(TAP_WINDOW_MS) {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            when {
                change == null -> return@withTimeoutOrNull false
                !change.pressed -> {
                    change.consume()
                    return@withTimeoutOrNull true
                }
                (change.position - down.position).getDistance() > viewConfiguration.touchSlop ->
                    return@withTimeoutOrNull false
            }
        }
        // The loop only exits through the returns above; this value only satisfies the lambda's
        // result type.
        @Suppress("UNREACHABLE_CODE")
        false
    }

    when (outcome) {
        true -> {
            onTap()
            return
        }
        false -> return
        null -> {
            vh.begin()
            // begin() may leave without starting a session; then there is nothing to release or
            // abort.
            if (!vh.holding) return // an Unavailable sheet or no microphone access
        }
    }

    // Track the held finger until it lifts; abort if the gesture ends any other way.
    var completed = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            if (change == null || !change.pressed) {
                change?.consume()
                break
            }
            change.consume()
            // Screen y grows downward, so moving up is positive: down at y=800, now at y=650 gives
            // 150.
            vh.drag(down.position.y - change.position.y, threshold)
        }
        completed = true
        vh.end()
    } finally {
        // Reached with completed false when the pointer scope is cancelled, so the session is
        // aborted rather than released.
        if (!completed) vh.abort()
    }
}
