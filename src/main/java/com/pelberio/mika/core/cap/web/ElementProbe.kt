package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Fuses a page snapshot with what DevTools knows of its elements: each ref is tied to its DOM node
 * (its backend node id, an [Anchor]) and gets the node's box from the layout, so a later action can
 * find the node again even when the in-page refs are gone.
 */
class ElementProbe(private val session: CdpSession) {
    /** A DOM node that an element ref named. */
    data class Anchor(val backendId: Int)

    /**
     * A point in CSS pixels of the viewport; [onTop] tells whether a tap there reaches the node (or
     * one inside it), null when that could not be told.
     */
    data class Point(val x: Double, val y: Double, val onTop: Boolean? = null)

    /** The fused snapshot: elements with DevTools boxes, refs without a node left out ([omitted]). */
    data class Fusion(
        val elements: List<UiElement>,
        val omitted: Int,
        val pageRefs: Map<String, String>?,
        val backendIds: Map<String, Int>,
    )

    sealed class Outcome {
        data class Fused(val result: Fusion, val stats: String, val anchors: Map<String, Anchor>) : Outcome()
        data class Skipped(val reason: String) : Outcome()
    }

    /**
     * Fuses [sys] with the nodes [refNodes] names: a page expression that evaluates to an object of
     * ref to DOM node. [scale] is view pixels per CSS pixel.
     */
    suspend fun enrich(sys: ScreenSnapshot, refNodes: String, scale: Double): Outcome {
        val eval = session.send("Runtime.evaluate", buildJsonObject {
            put("expression", refNodes); put("returnByValue", false)
        })
        val objectId = ((eval["result"] as? JsonObject)?.get("objectId") as? JsonPrimitive)?.contentOrNull
            ?: return Outcome.Skipped("the page gave no node map")
        val props = session.send("Runtime.getProperties", buildJsonObject {
            put("objectId", objectId); put("ownProperties", true)
        })["result"] as? JsonArray ?: return Outcome.Skipped("the node map could not be read")
        val nodeIds = HashMap<String, String>()
        props.forEach { p ->
            val o = p as? JsonObject ?: return@forEach
            val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            val id = ((o["value"] as? JsonObject)?.get("objectId") as? JsonPrimitive)?.contentOrNull ?: return@forEach
            nodeIds[name] = id
        }
        val anchors = LinkedHashMap<String, Anchor>()
        val backendIds = LinkedHashMap<String, Int>()
        val elements = ArrayList<UiElement>()
        var omitted = 0
        for (e in sys.elements) {
            val nodeObject = nodeIds[e.ref]
            if (nodeObject == null) { omitted++; continue }
            val backend = runCatching {
                ((session.send("DOM.describeNode", buildJsonObject { put("objectId", nodeObject) })["node"] as? JsonObject)
                    ?.get("backendNodeId") as? JsonPrimitive)?.intOrNull
            }.getOrNull()
            if (backend == null) { omitted++; continue }
            anchors[e.ref] = Anchor(backend)
            backendIds[e.ref] = backend
            val box = quad(backend)
            elements += if (box == null || sys.screenW <= 0 || sys.screenH <= 0) e else {
                fun gx(v: Double) = (v * scale * 1000 / sys.screenW).toInt().coerceIn(0, 999)
                fun gy(v: Double) = (v * scale * 1000 / sys.screenH).toInt().coerceIn(0, 999)
                e.copy(bounds = listOf(gx(box[0]), gy(box[1]), gx(box[2]), gy(box[3])))
            }
        }
        nodeIds.values.forEach { id -> runCatching { session.send("Runtime.releaseObject", buildJsonObject { put("objectId", id) }) } }
        session.send("Runtime.releaseObject", buildJsonObject { put("objectId", objectId) })
        if (elements.isEmpty()) return Outcome.Skipped("no element could be tied to its node")
        return Outcome.Fused(
            Fusion(elements, omitted, null, backendIds),
            "${elements.size} fused, $omitted omitted",
            anchors,
        )
    }

    /** The centre of [anchor]'s node now, in CSS pixels; null when it is gone or has no box. */
    suspend fun locate(anchor: Anchor): Point? {
        val q = runCatching { quad(anchor.backendId) }.getOrNull() ?: return null
        val x = (q[0] + q[2]) / 2
        val y = (q[1] + q[3]) / 2
        return Point(x, y, runCatching { onTop(anchor.backendId, x, y) }.getOrNull())
    }

    /** Whether the topmost element at [x], [y] is the node or lies inside it; null when unknown. */
    private suspend fun onTop(backendId: Int, x: Double, y: Double): Boolean? {
        val objectId = ((session.send("DOM.resolveNode", buildJsonObject { put("backendNodeId", backendId) })["object"]
            as? JsonObject)?.get("objectId") as? JsonPrimitive)?.contentOrNull ?: return null
        try {
            val r = session.send("Runtime.callFunctionOn", buildJsonObject {
                put("objectId", objectId)
                put("functionDeclaration", "function(x,y){const h=document.elementFromPoint(x,y);return !!h&&(this===h||this.contains(h));}")
                put("arguments", buildJsonArray {
                    add(buildJsonObject { put("value", x) })
                    add(buildJsonObject { put("value", y) })
                })
                put("returnByValue", true)
            })
            return ((r["result"] as? JsonObject)?.get("value") as? JsonPrimitive)?.booleanOrNull
        } finally {
            runCatching { session.send("Runtime.releaseObject", buildJsonObject { put("objectId", objectId) }) }
        }
    }

    /** The node's border box as left, top, right, bottom in CSS pixels. */
    private suspend fun quad(backendId: Int): DoubleArray? {
        val model = runCatching {
            session.send("DOM.getBoxModel", buildJsonObject { put("backendNodeId", backendId) })["model"] as? JsonObject
        }.getOrNull() ?: return null
        val q = (model["border"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull } ?: return null
        if (q.size < 8) return null
        val xs = listOf(q[0], q[2], q[4], q[6])
        val ys = listOf(q[1], q[3], q[5], q[7])
        return doubleArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
    }
}
