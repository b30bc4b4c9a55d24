package com.pelberio.mika.takeover

import android.view.accessibility.AccessibilityEvent

/** What the user did while they had the screen: how many inputs, and where they stopped. */
data class HandoverActivity(val inputCount: Int, val stoppedAt: String?)

/**
 * Counts the user's input in [packageName] during a takeover: clicks, long clicks, text changes and
 * scrolls. A run of text changes from one field counts once.
 */
class HandoverActivityCounter(val packageName: String) {
    @Volatile
    var inputCount: Int = 0
        private set

    /** The event time of the last input, or null while there was none. */
    @Volatile
    var lastActivity: Long? = null
        private set

    private var lastSource: Pair<Int, Pair<Int, Int?>>? = null

    @Synchronized
    fun onEvent(
        displayId: Int,
        pkg: CharSequence?,
        eventType: Int,
        className: CharSequence?,
        eventTime: Long,
        source: Pair<Int, Int?>,
    ) {
        if (pkg?.toString() != packageName || eventType and INPUT_EVENTS == 0) return
        val key = eventType to source
        val repeatTyping = eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && key == lastSource
        lastSource = key
        lastActivity = eventTime
        if (!repeatTyping) inputCount += 1
    }

    private companion object {
        const val INPUT_EVENTS = AccessibilityEvent.TYPE_VIEW_CLICKED or
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED or
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
            AccessibilityEvent.TYPE_VIEW_SCROLLED
    }
}

/**
 * Where the user stopped: the app's [label] and this window title, once the user did anything
 * ([lastActivity] set); null when there is nothing to tell.
 */
fun String?.stoppedAt(label: String?, lastActivity: Long?): String? {
    if (lastActivity == null) return null
    return listOfNotNull(label?.takeIf { it.isNotBlank() }, this?.takeIf { it.isNotBlank() })
        .distinct().joinToString(" · ").ifEmpty { null }
}
