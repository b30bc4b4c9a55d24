package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageTree
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.WebInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

class WebScreen(
    internal val host: WebHost,
) : WebPort {

    /** Snapshots the agent has observed, searched by id to resolve element refs. */
    private val history = ArrayDeque<Snap>()

    /**
     * CDP backend node id of element [ref] in the snapshot with id [snapshotId],
     * or null when that snapshot or that ref is unknown.
     */
    internal fun backendNodeId(ref: String, snapshotId: String): Int? =
        synchronized(history) {
            // Only the first snapshot with a matching id is used, read under the history lock.
            history.firstOrNull { it.id == snapshotId }
        }?.backendIds?.get(ref)

    /** Read the tab's page (or its open native dialog) into a snapshot.
     *  [fuse] asks for the fused snapshot when the page has elements and the tab
     *  has a devtools session; otherwise the in-page tree is used. */
    private suspend fun read(tab: WebTab, key: String, id: String, fuse: Boolean = false): Snap {
        // An open native dialog replaces the page read entirely.
        tab.dialogs.current?.let { return dialogSnap(tab, id, it) }
        val pageScript = script(tab)
        // The URL is read before and after the tree so that navigation during the read shows up as
        // urlMoved.
        val urlBefore = url(tab)
        val mutBefore = pageScript.mutationCount()
        val json = pageScript.tree(key)
        val (w, h) = viewSize(tab)
        val urlAfter = url(tab)
        val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
        // A missing "mut" or unparsable JSON falls back to mutBefore, so only a URL change can
        // then set urlMoved.
        val mut = (root?.get("mut") as? JsonPrimitive)?.longOrNull ?: mutBefore
        // A non-positive vw counts as missing, so scale never divides by zero; w 1080 over vw 360
        // gives 3.0.
        val vw = (root?.get("vw") as? JsonPrimitive)?.doubleOrNull?.takeIf { it > 0.0 }
        // View width over the page's layout viewport width (vw); identity when vw is missing.
        val scale = if (vw != null) w / vw else 1.0
        val findings = PageTree.parse(
            json, w, h, id,
            WebInfo(
                urlAfter ?: "",
                title(tab),
                tab.id,
                tab.httpErrorStatus,
            ),
        ).copy(urlHost = urlAfter?.let(WebUrlPolicy::host), urlMoved = urlBefore != urlAfter || mut != mutBefore)
        val elements = findings.elements
        // Fused when asked and a devtools session is available; the in-page tree otherwise.
        if (fuse && elements.isNotEmpty()) tab.devtools.session(tab)?.let { session ->
            fused(tab, pageScript, session, key, id, findings, scale, mut)?.let { return it }
        }
        // Also reached when the fused snapshot returns null.
        return Snap(id, tab, key, findings, locators(elements), scale, mut)
    }

}
