package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Verification
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

class WebScreen(
    /** The tab pool, or null when there is none. */
    private val pool: WebTabPool?,
    /** The active tab, or null when no tab is open. */
    private val currentTab: () -> WebTab?,
) : WebPort {

    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult =
        try {
            clearField(ref, snapshotId)
        } catch (_: InputUncertain) {
            UNCERTAIN
        }

    private suspend fun clearField(ref: String?, snapshotId: String?): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        val focus = when (val f = focusField(tab, ref, snapshotId)) {
            is Focus.Fail -> return f.result
            is Focus.Ok -> f
        }
        val relocatedTo = focus.relocatedTo
        // Read the field kind before touching it.
        val field = script(tab).fieldValue(null)
        // Decided before the clear, so the result stays marked sensitive even once the field is
        // empty.
        val password = field is FieldValue.Password
        if (field is FieldValue.NotAField) {
            // Without a ref the failure names missing focus; with one it names the target as not
            // editable.
            return ActionResult.Failed(if (ref == null) "no_focus" else "not_editable")
        }
        // Focus is checked again after the field-kind read, so the clear never lands on a field
        // that took focus in between.
        if (!stillFocused(tab, focus.target)) return ActionResult.Failed("focus_moved")
        clear(tab)
        // MISMATCH means the field still holds a value after the clear.
        val verification = when (val now = script(tab).fieldValue(null)) {
            is FieldValue.Password ->
                if (now.length == 0) Verification.MATCH else Verification.MISMATCH
            is FieldValue.Text ->
                if (collapse(now.value).isEmpty()) Verification.MATCH else Verification.MISMATCH
            // An element that is no longer a field after the clear gives UNKNOWN, not MISMATCH.
            FieldValue.NotAField -> Verification.UNKNOWN
        }
        return ActionResult.Ok(relocatedFocus = relocatedTo != null, newFocusRef = relocatedTo,
            verification = verification, valueIsSensitive = password)
    }

    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult =
        throw UnsupportedOperationException("the web surface cannot open apps")

    override suspend fun listApps(): List<Pair<String, String>> =
        throw UnsupportedOperationException("the web surface has no apps")

    override suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): PageText? {
        // A crash is reported only when no tab has taken the crashed one's place; otherwise the
        // current tab is read as usual.
        crashedTab()?.let { tabId ->
            if (currentTab() == null) throw WebTabCrashed(tabId)
        }
        // No open tab and no crash yields an empty page, not an error.
        val tab = currentTab()
            ?: return PageText("", "", "", emptyList(), emptyList(), truncated = false, nextOffset = null)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A tab locked in the pool is reported as handed over instead of being read.
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        dialogGuard(tab)
        val raw = script(tab).readPage(maxChars, offset, scrollLazy)
        // The tab may have crashed while the page was being read.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A reply that does not parse, or is not a JSON object, leaves obj null, so every field
        // falls back to empty, false or null instead of failing the read.
        val obj = (runCatching {
            Json.parseToJsonElement(raw)
        }.getOrNull() as? JsonObject)
        return PageText(
            url = obj.stringField("url").ifEmpty { url(tab) ?: "" },
            title = obj.stringField("title"),
            text = obj.stringField("text"),
            links = obj.pairField("links", "text"),
            images = obj.pairField("images", "alt"),
            truncated = (obj?.get("truncated") as? JsonPrimitive)?.booleanOrNull == true,
            nextOffset = (obj?.get("nextOffset") as? JsonPrimitive)?.intOrNull,
        )
    }

    /** One string out of the script's JSON reply, or empty when absent or not a string. */
    private fun JsonObject?.stringField(key: String): String =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

    /** (text, url) pairs out of one of the script's JSON arrays; entries that are not objects or lack a url are skipped. */
    private fun JsonObject?.pairField(key: String, first: String): List<Pair<String, String>> =
        ((this?.get(key) as? JsonArray) ?: emptyList()).mapNotNull { entry ->
            val obj = entry as? JsonObject ?: return@mapNotNull null
            (obj[first] as? JsonPrimitive)?.content.orEmpty() to
                ((obj["url"] as? JsonPrimitive)?.content ?: return@mapNotNull null)
        }

    override suspend fun read(req: PageRead): PageText {
        // A request that names a URL is read in the background, not from the current tab.
        req.url?.let { return readInBackground(req, it) }
        crashedTab()?.let { tabId -> if (currentTab() == null) throw WebTabCrashed(tabId) }
        val tab = currentTab()
            ?: return PageText("", "", "", emptyList(), emptyList(), truncated = false, nextOffset = null)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        dialogGuard(tab)
        return digestTab(tab, req)
    }

    private sealed interface Focus {
        class Ok(val target: Target?) : Focus {
            val relocatedTo: String? get() = target?.relocatedTo
        }
        class Fail(val result: ActionResult) : Focus
    }

    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready
        class Tab(val tab: WebTab) : Ready
    }

    private class InputUncertain : Exception()
}
