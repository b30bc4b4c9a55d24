package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.KeyCombo
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Gestures sent over DevTools, in CSS pixels of the viewport, paced by the track's pacing.

private fun mouse(type: String, x: Double, y: Double, pressed: Boolean, clicks: Int = 0): JsonObject = buildJsonObject {
    put("type", type); put("x", x); put("y", y)
    put("button", if (type == "mouseMoved" && !pressed) "none" else "left")
    put("buttons", if (pressed) 1 else 0)
    if (clicks > 0) put("clickCount", clicks)
}

/** Where the pointer is, per track, so moves can be interpolated. */
private val POINTERS = java.util.WeakHashMap<InputTrack, Pair<Double, Double>>()

/** Moves the pointer to ([x], [y]) in [steps] steps. */
internal suspend fun InputTrack.move(x: Int, y: Int, steps: Int = 1) {
    val (fx, fy) = synchronized(POINTERS) { POINTERS[this] } ?: (x.toDouble() to y.toDouble())
    val n = steps.coerceAtLeast(1)
    for (i in 1..n) {
        val f = i.toDouble() / n
        dispatch("Input.dispatchMouseEvent", mouse("mouseMoved", fx + (x - fx) * f, fy + (y - fy) * f, false))
        if (i < n) delay(pacing.moveStepMs)
    }
    synchronized(POINTERS) { POINTERS[this] = x.toDouble() to y.toDouble() }
}

internal suspend fun InputTrack.pause(ms: Int) = delay(ms.toLong())

internal suspend fun InputTrack.down(x: Int, y: Int, clicks: Int = 1) {
    dispatch("Input.dispatchMouseEvent", mouse("mousePressed", x.toDouble(), y.toDouble(), true, clicks))
}

internal suspend fun InputTrack.up(x: Int, y: Int, clicks: Int = 1) {
    dispatch("Input.dispatchMouseEvent", mouse("mouseReleased", x.toDouble(), y.toDouble(), false, clicks))
    synchronized(POINTERS) { POINTERS.remove(this) }
}

/** A click at ([x], [y]). */
internal suspend fun InputTrack.click(x: Int, y: Int) {
    move(x, y, steps = 3)
    down(x, y)
    delay(pacing.pressMs)
    up(x, y)
}

/** Two clicks at ([x], [y]), the second counted as a double click. */
internal suspend fun InputTrack.doubleClick(x: Int, y: Int) {
    move(x, y, steps = 3)
    down(x, y, 1); delay(pacing.pressMs); up(x, y, 1)
    delay(pacing.pressMs)
    down(x, y, 2); delay(pacing.pressMs); up(x, y, 2)
}

private suspend fun InputTrack.key(type: String, k: CdpKeys.Key, modifiers: Int, text: String?) {
    dispatch("Input.dispatchKeyEvent", buildJsonObject {
        put("type", type); put("key", k.name); put("code", k.code)
        put("windowsVirtualKeyCode", k.keyCode); put("modifiers", modifiers)
        if (text != null) put("text", text)
    })
}

/** Presses and releases [combo]. */
internal suspend fun InputTrack.press(combo: KeyCombo) {
    val text = combo.key.text.takeIf { combo.modifiers.isEmpty() }
    key(if (text != null) "keyDown" else "rawKeyDown", combo.key, combo.cdpModifiers, text)
    delay(pacing.keyMs)
    key("keyUp", combo.key, combo.cdpModifiers, null)
}

/** Types [text]: key by key when [keyed], else as one insertion. */
internal suspend fun InputTrack.insertText(text: String, keyed: Boolean): Boolean {
    if (!keyed) {
        dispatch("Input.insertText", buildJsonObject { put("text", text) })
        return true
    }
    for (ch in text) {
        val s = ch.toString()
        val k = CdpKeys.key(s)
        if (k != null) {
            key("keyDown", k, 0, s); key("keyUp", k, 0, null)
        } else {
            dispatch("Input.insertText", buildJsonObject { put("text", s) })
        }
        delay(pacing.keyMs)
    }
    return true
}

/** Selects the focused field's text and deletes it. */
internal suspend fun InputTrack.selectAllAndDelete() {
    CdpKeys.parseCombo("Control+A")?.let { press(it) }
    CdpKeys.parseCombo("Backspace")?.let { press(it) }
}
