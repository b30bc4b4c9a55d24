package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.WebInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Turns the page script's element tree into a snapshot. The script answers with
 * `{"vw": css viewport width, "mut": mutation count, "truncated": bool, "omitted": n,
 *   "els": [{"ref": "@e1", "role": "button", "name": "...", "x": left, "y": top, "w": width, "h": height,
 *            "value": "...", "hint": "...", "id": "dom id", "editable": bool, "focused": bool,
 *            "disabled": bool, "clickable": bool}]}`
 * with boxes in CSS pixels of the viewport; they are scaled to the view's [width]×[height] pixels
 * and given as 0-999 bounds.
 */
object PageTree {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(raw: String, width: Int, height: Int, snapshotId: String, web: WebInfo): ScreenSnapshot {
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        val vw = (root?.get("vw") as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0 }
        val scale = if (vw != null && width > 0) width / vw else 1.0
        val els = (root?.get("els") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> element(o, scale, width, height) } }
        val truncated = (root?.get("truncated") as? JsonPrimitive)?.booleanOrNull == true
        val omitted = (root?.get("omitted") as? JsonPrimitive)?.intOrNull ?: 0
        return ScreenSnapshot(
            snapshotId = snapshotId,
            packageName = WebUrlPolicy.host(web.url),
            elements = els,
            screenW = width,
            screenH = height,
            web = web.copy(truncated = truncated || omitted > 0, omitted = omitted),
            dialog = web.dialog,
            isPartial = truncated,
            hasWindow = true,
        )
    }

    private fun element(o: JsonObject, scale: Double, width: Int, height: Int): UiElement? {
        fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        fun num(k: String) = (o[k] as? JsonPrimitive)?.doubleOrNull
        fun flag(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull == true
        val ref = str("ref") ?: return null
        val x = num("x") ?: return null
        val y = num("y") ?: return null
        val w = num("w") ?: 0.0
        val h = num("h") ?: 0.0
        fun gx(v: Double) = if (width <= 0) 0 else (v * scale * 1000 / width).toInt().coerceIn(0, 999)
        fun gy(v: Double) = if (height <= 0) 0 else (v * scale * 1000 / height).toInt().coerceIn(0, 999)
        return UiElement(
            ref = ref,
            bounds = listOf(gx(x), gy(y), gx(x + w), gy(y + h)),
            role = str("role").orEmpty(),
            name = str("name").orEmpty(),
            resourceId = str("id"),
            value = str("value"),
            hint = str("hint"),
            enabled = !flag("disabled"),
            editable = flag("editable"),
            focused = flag("focused"),
            clickable = flag("clickable"),
        )
    }
}
