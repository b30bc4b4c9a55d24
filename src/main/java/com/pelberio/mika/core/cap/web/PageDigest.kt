package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenFacts
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * A page read as text for web_read_page. The page script's digest is
 * `{"url", "title", "blocks": [{"id": "s3", "kind": "text|heading|list|table|folded", "text": "...",
 *   "summary": "...", "links": [{"text", "url"}]}], "images": [{"alt", "url"}], "frames": ["url"],
 *   "password": bool}`;
 * folded blocks (long lists, menus, tables) show only their summary unless their id is unfolded.
 */
object PageDigest {
    data class Link(val text: String, val url: String)

    data class Block(val id: String, val kind: String, val text: String, val summary: String?, val links: List<Link>)

    data class Digest(
        val url: String,
        val title: String?,
        val blocks: List<Block>,
        val images: List<Pair<String, String>>,
        val frames: List<String>,
        val passwordField: Boolean,
    )

    data class Rendered(val text: String, val links: List<Pair<String, String>>, val folded: Int)

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(raw: String): Digest {
        val o = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
        fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject?.arr(k: String) = (this?.get(k) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val blocks = o.arr("blocks").mapIndexed { i, b ->
            Block(
                b.s("id") ?: "s$i", b.s("kind") ?: "text", b.s("text").orEmpty(), b.s("summary"),
                b.arr("links").mapNotNull { l -> l.s("url")?.let { Link(l.s("text").orEmpty(), it) } },
            )
        }
        return Digest(
            url = o?.s("url").orEmpty(),
            title = o?.s("title"),
            blocks = blocks,
            images = o.arr("images").mapNotNull { i -> i.s("url")?.let { (i.s("alt").orEmpty()) to it } },
            frames = (o?.get("frames") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
            passwordField = (o?.get("password") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    /** The digest as text; folded blocks show their summary and id unless listed in [unfold]. */
    fun render(d: Digest, unfold: List<String>): Rendered {
        val out = StringBuilder()
        val links = ArrayList<Pair<String, String>>()
        var folded = 0
        for (b in d.blocks) {
            val open = b.kind != "folded" || b.id in unfold
            val text = if (open) b.text else {
                folded++
                "[${b.summary ?: "folded section"} — unfold ${b.id} to read it]"
            }
            if (text.isBlank()) continue
            if (out.isNotEmpty()) out.append("\n\n")
            out.append(if (b.kind == "heading" && open) "## $text" else text)
            if (open) b.links.forEach { links += it.text to it.url }
        }
        return Rendered(out.toString(), links, folded)
    }

    /** The facts [WebBarrier] needs from a digest. */
    fun barrierFacts(d: Digest, status: Int?, host: String?): WebFacts = WebFacts(
        ScreenFacts(
            packageName = host,
            readable = true,
            meaningfulElements = d.blocks.count { it.text.isNotBlank() },
            moving = false,
            dialogs = emptyList(),
            names = d.blocks.map { it.text.take(200) } + listOfNotNull(d.title),
            passwordField = d.passwordField,
        ),
        status, d.frames, host,
    )

    /** How well the text stands for the page: `empty`, `barrier:<kind>`, `http_<status>`, `folded`, or null when fine. */
    fun quality(d: Digest, r: Rendered, check: ScreenCheck, status: Int?): String? = when {
        check.barrier -> "barrier:${check.family}"
        status != null && status >= 400 -> "http_$status"
        r.text.isBlank() -> "empty"
        r.folded > 0 -> "folded"
        else -> null
    }
}
