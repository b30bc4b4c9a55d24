package com.pelberio.mika.cap.web

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Native input into a tab's [android.webkit.WebView]: touch events at view pixels, key events and
 * committed text through the view's input connection. Used when DevTools input is not available.
 */
class WebInput(private val tab: WebTab) {
    private fun touch(action: Int, down: Long, x: Float, y: Float) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        try {
            tab.view.dispatchTouchEvent(e)
        } finally {
            e.recycle()
        }
    }

    suspend fun tap(x: Int, y: Int) {
        val down = withContext(Dispatchers.Main) {
            SystemClock.uptimeMillis().also { touch(MotionEvent.ACTION_DOWN, it, x.toFloat(), y.toFloat()) }
        }
        delay(TAP_MS)
        withContext(Dispatchers.Main) { touch(MotionEvent.ACTION_UP, down, x.toFloat(), y.toFloat()) }
    }

    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) {
        val steps = (durationMs / STEP_MS).toInt().coerceAtLeast(2)
        val down = withContext(Dispatchers.Main) {
            SystemClock.uptimeMillis().also { touch(MotionEvent.ACTION_DOWN, it, x1.toFloat(), y1.toFloat()) }
        }
        for (i in 1..steps) {
            delay(durationMs / steps)
            val f = i.toFloat() / steps
            withContext(Dispatchers.Main) {
                touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f)
            }
        }
        withContext(Dispatchers.Main) { touch(MotionEvent.ACTION_UP, down, x2.toFloat(), y2.toFloat()) }
    }

    /** Presses and releases [keyCode]; whether the view took the press. */
    suspend fun pressKey(keyCode: Int): Boolean = key(keyCode, 0)

    /** Presses and releases [keyCode] with the Android [meta] state. */
    suspend fun key(keyCode: Int, meta: Int): Boolean = withContext(Dispatchers.Main) {
        val now = SystemClock.uptimeMillis()
        val downOk = tab.view.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta))
        tab.view.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0, meta))
        downOk
    }

    /** Types [text] into the focused field as one committed composition; false when no field takes it. */
    suspend fun commitText(text: String): Boolean = withContext(Dispatchers.Main) {
        val ic = tab.view.onCreateInputConnection(EditorInfo()) ?: return@withContext false
        ic.commitText(text, 1)
    }

    /** Selects the focused field's text and deletes it. */
    suspend fun selectAllAndDelete() {
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        key(KeyEvent.KEYCODE_DEL, 0)
    }

    /** Selects the focused field's text and replaces it with an empty commit. */
    suspend fun selectAllAndCommitEmpty() {
        key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        withContext(Dispatchers.Main) {
            tab.view.onCreateInputConnection(EditorInfo())?.let { ic ->
                ic.performContextMenuAction(android.R.id.selectAll)
                ic.commitText("", 1)
            }
        }
    }

    private companion object {
        const val TAP_MS = 60L
        const val STEP_MS = 16L
    }
}
