package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageDigest
import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.SettlePolicy
import com.pelberio.mika.core.cap.web.WebBarrier
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebUrlPolicy

internal class WebScreen(
    private val host: WebHost,
    private val clock: () -> Long,
) : WebPort {

    /** Digests the tab's page into text, running the lazy-load start/end around it when asked. */
    private suspend fun digestTab(tab: WebTab, req: PageRead): PageText {
        val s = script(tab)
        var lazyToken: String? = null
        try {
            // Lazy loading is only driven when reading from the start of the page.
            if (req.lazy && req.offset == 0) {
                contentStable(tab, 4_000)
                lazyToken = s.startLazy()
                // A second, shorter settle happens only when lazy loading actually started.
                if (lazyToken != null) contentStable(tab, 2_500)
            }
            val raw = s.digest()
            // Checked after the digest, so a crashed tab throws instead of passing as an empty
            // page.
            if (tab.crashed) throw WebTabCrashed(tab.id)
            if (raw == null) return PageText(
                url = url(tab) ?: "",
                title = title(tab),
                text = "", links = emptyList(), images = emptyList(), truncated = false, nextOffset = null,
            )
            val d = PageDigest.parse(raw)
            val r = PageDigest.render(d, req.unfold)
            val status = tab.httpErrorStatus
            // Falls back to the tab's own URL when the digest carries none.
            val pageUrl = d.url.ifEmpty { url(tab) ?: "" }
            val check = WebBarrier.classify(
                PageDigest.barrierFacts(d, status, WebUrlPolicy.host(pageUrl))
            )
            // The offset is clamped, so an offset past the end yields empty text. For example,
            // length 10000, offset 8000 and maxChars 5000 give end 10000, truncated false and
            // nextOffset null.
            val start = req.offset.coerceIn(0, r.text.length)
            val end = minOf(r.text.length, start + req.maxChars)
            return PageText(
                url = pageUrl, title = d.title, text = r.text.substring(start, end),
                links = r.links, images = d.images, truncated = end < r.text.length,
                nextOffset = if (end < r.text.length) end else null,
                quality = PageDigest.quality(d, r, check, status),
            )
        } finally {
            // Runs in finally, so lazy loading is ended even when the digest throws or the tab
            // crashed. It is skipped when startLazy returned no token.
            lazyToken?.let { s.endLazy(it) }
        }
    }

    /** Waits for the tab's content to settle, giving up after [capMs]. */
    private suspend fun contentStable(tab: WebTab, capMs: Long): Boolean = SettlePolicy.contentStable(
        clock, { script(tab).contentSignature() }, 250L, 2, 6, capMs,
    )
}
