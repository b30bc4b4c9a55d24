package com.pelberio.mika.core.cap.web.cdp

import com.pelberio.mika.core.uistate.KeyCombo
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One input gesture in progress on [session]: commands go out through [dispatch], which notes
 * that input may have reached the page ([sent]).
 */
class InputTrack internal constructor(val session: CdpSession, val pacing: InputPacing, private val timeoutMs: Long) {
    /** An input event went out, so a failure after this point is uncertain. */
    var sent: Boolean = false
        private set

    /** Sends an input event. */
    suspend fun dispatch(method: String, params: JsonObject): JsonObject {
        sent = true
        return session.send(method, params, timeoutMs)
    }

    /** Sends a command that reads or sets up and is not input. */
    suspend fun query(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject =
        session.send(method, params, timeoutMs)

    private var atX = 0
    private var atY = 0

    /** Moves the mouse to ([x], [y]) CSS pixels in [steps] even steps. */
    suspend fun move(x: Int, y: Int, steps: Int = 1) {
        val n = steps.coerceAtLeast(1)
        val fromX = atX
        val fromY = atY
        for (i in 1..n) {
            val px = fromX + (x - fromX) * i / n
            val py = fromY + (y - fromY) * i / n
            dispatch("Input.dispatchMouseEvent", mouse("mouseMoved", px, py, "none", 0))
            if (pacing.moveStepMs > 0) delay(pacing.moveStepMs)
        }
        atX = x
        atY = y
    }

    suspend fun pause(ms: Long) {
        if (ms > 0) delay(ms)
    }

    /** Presses the left button at ([x], [y]). */
    suspend fun down(x: Int, y: Int) {
        dispatch("Input.dispatchMouseEvent", mouse("mousePressed", x, y, "left", 1))
        atX = x
        atY = y
    }

    /** Releases the left button at ([x], [y]). */
    suspend fun up(x: Int, y: Int) {
        dispatch("Input.dispatchMouseEvent", mouse("mouseReleased", x, y, "left", 1))
        atX = x
        atY = y
    }

    /** Presses and releases [combo]'s key with its modifiers. */
    suspend fun press(combo: KeyCombo) {
        val k = combo.key
        val mods = combo.cdpModifiers
        dispatch("Input.dispatchKeyEvent", buildJsonObject {
            put("type", if (k.text != null && mods and 0x6 == 0) "keyDown" else "rawKeyDown")
            put("key", k.name); put("code", k.code); put("windowsVirtualKeyCode", k.keyCode); put("modifiers", mods)
            if (k.text != null && mods and 0x6 == 0) put("text", k.text)
        })
        if (pacing.keyMs > 0) delay(pacing.keyMs)
        dispatch("Input.dispatchKeyEvent", buildJsonObject {
            put("type", "keyUp"); put("key", k.name); put("code", k.code); put("windowsVirtualKeyCode", k.keyCode)
            put("modifiers", mods)
        })
    }

    /**
     * Types [text] into the focused field: key by key when [keyed] (each character as its own key
     * event, paced), else as one insertion. True when it went out.
     */
    suspend fun insertText(text: String, keyed: Boolean): Boolean {
        if (!keyed) {
            dispatch("Input.insertText", buildJsonObject { put("text", text) })
            return true
        }
        for (cp in text.codePoints().toArray()) {
            val ch = String(Character.toChars(cp))
            dispatch("Input.dispatchKeyEvent", buildJsonObject { put("type", "keyDown"); put("text", ch); put("key", ch) })
            dispatch("Input.dispatchKeyEvent", buildJsonObject { put("type", "keyUp"); put("key", ch) })
            if (pacing.keyMs > 0) delay(pacing.keyMs)
        }
        return true
    }

    private fun mouse(type: String, x: Int, y: Int, button: String, clicks: Int) = buildJsonObject {
        put("type", type); put("x", x); put("y", y); put("button", button); put("clickCount", clicks)
        if (button == "left" && type == "mousePressed") put("buttons", 1)
    }
}
