package com.pelberio.mika.core.cap.web.cdp

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

// Mouse input over DevTools, in CSS pixels of the page's viewport.

/** Runs [block] as one unpaced input gesture on [session]. */
suspend fun <T> input(session: CdpSession, timeoutMs: Long, block: suspend InputTrack.() -> T): InputOutcome<T> =
    session.input(timeoutMs, InputPacing.none, block)

/** Moves the mouse to ([x], [y]). */
suspend fun InputTrack.mouseMove(x: Double, y: Double) {
    dispatch("Input.dispatchMouseEvent", mouse("mouseMoved", x, y))
    if (pacing.moveStepMs > 0) delay(pacing.moveStepMs)
}

/** Moves to ([x], [y]) and turns the wheel by [deltaY] CSS pixels (positive scrolls down). */
suspend fun InputTrack.mouseWheel(x: Double, y: Double, deltaY: Double) {
    mouseMove(x, y)
    wheelInPlace(x, y, deltaY)
}

/** Turns the wheel at ([x], [y]) without moving there first. */
suspend fun InputTrack.wheelInPlace(x: Double, y: Double, deltaY: Double) {
    dispatch("Input.dispatchMouseEvent", buildJsonObject {
        put("type", "mouseWheel"); put("x", x); put("y", y); put("deltaX", 0.0); put("deltaY", deltaY)
    })
}

/** The page's layout viewport width in CSS pixels. */
suspend fun InputTrack.viewportCssWidth(): Double {
    val metrics = query("Page.getLayoutMetrics")
    val viewport = (metrics["cssLayoutViewport"] ?: metrics["layoutViewport"]) as? JsonObject
    return (viewport?.get("clientWidth") as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 }
        ?: error("no layout viewport")
}

private fun mouse(type: String, x: Double, y: Double) = buildJsonObject {
    put("type", type); put("x", x); put("y", y); put("button", "none")
}
