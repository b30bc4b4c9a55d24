package com.pelberio.mika.task

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows whether the phone is locked: the screen off or the keyguard up. The screen and unlock
 * broadcasts update [locked], and so do changes of the main display and of the display
 * [displayId] names (-1 for none). [close] stops watching.
 */
class DeviceStateWatcher(context: Context, private val displayId: () -> Int) : AutoCloseable {
    private val app = context.applicationContext
    private val keyguard = app.getSystemService(KeyguardManager::class.java)!!
    private val power = app.getSystemService(PowerManager::class.java)!!
    private val displays = app.getSystemService(DisplayManager::class.java)!!

    private val _locked = MutableStateFlow(read())
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = update()
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
        override fun onDisplayChanged(id: Int) {
            if (id == Display.DEFAULT_DISPLAY || id == displayId()) update()
        }
    }

    init {
        app.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        })
        displays.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
    }

    private fun read(): Boolean = !power.isInteractive || keyguard.isKeyguardLocked

    private fun update() {
        _locked.value = read()
    }

    @Volatile private var closed = false

    override fun close() {
        if (closed) return
        closed = true
        runCatching { app.unregisterReceiver(receiver) }
        displays.unregisterDisplayListener(displayListener)
    }
}
