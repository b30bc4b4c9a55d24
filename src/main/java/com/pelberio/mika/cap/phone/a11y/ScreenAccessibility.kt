package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter

/**
 * The accessibility service behind phone control: it reads the windows of each display and passes on
 * the events they raise. The connected service is published on [instance] (null while the system has it
 * off), so readers follow it as the user turns it on and off.
 */
abstract class ScreenAccessibility : AccessibilityService() {
    private val events = MutableSharedFlow<AccessibilityEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override fun onServiceConnected() {
        super.onServiceConnected()
        _instance.value = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // The system recycles the event after this call returns, so collectors get a copy.
        @Suppress("DEPRECATION")
        events.tryEmit(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AccessibilityEvent(event) else AccessibilityEvent.obtain(event))
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        if (_instance.value === this) _instance.value = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (_instance.value === this) _instance.value = null
        super.onDestroy()
    }

    /** The events raised on [displayId]. */
    fun eventsFor(displayId: Int): Flow<AccessibilityEvent> =
        events.asSharedFlow().filter { displayOf(it) == displayId }

    // Before Android 11 events carry no display; they all come from the main one.
    private fun displayOf(event: AccessibilityEvent): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) event.displayId else Display.DEFAULT_DISPLAY

    /** The windows now on [displayId]; empty when the system gives none. */
    fun windowsOn(displayId: Int): List<AccessibilityWindowInfo> = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windowsOnAllDisplays.get(displayId)
        else windows.takeIf { displayId == Display.DEFAULT_DISPLAY }
    }.getOrNull() ?: emptyList()

    companion object {
        private val _instance = MutableStateFlow<ScreenAccessibility?>(null)

        /** The connected service, or null. */
        @get:JvmName("instanceFlow")
        val instance: StateFlow<ScreenAccessibility?> = _instance.asStateFlow()

        @JvmStatic
        fun getInstance(): StateFlow<ScreenAccessibility?> = instance
    }
}
