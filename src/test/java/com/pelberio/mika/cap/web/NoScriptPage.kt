package com.pelberio.mika.cap.web

import android.webkit.ValueCallback
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Shadows.shadowOf

/** The run's tab pool (the stack keeps it private). */
fun poolOf(stack: WebStack): WebTabPool =
    WebStack::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(stack) as WebTabPool

/**
 * Robolectric's WebView as a page with scripts off: a load finishes at once, and every script call answers "null"
 * (what a page gives that ran nothing). Call it on the main thread while the app waits.
 */
fun noScriptPage(stack: WebStack, key: String): () -> Unit {
    val pool = poolOf(stack)
    val answered = Collections.newSetFromMap(IdentityHashMap<ValueCallback<String>, Boolean>())
    return {
        pool.tabs(key).forEach { t ->
            val view = shadowOf(t.view)
            if (t.loading) view.webViewClient.run { onPageStarted(t.view, t.view.url, null); onPageFinished(t.view, t.view.url) }
            view.lastEvaluatedJavascriptCallback?.takeIf { answered.add(it) }?.onReceiveValue("null")
        }
    }
}

/** As offMain, with [page] playing its part on the main thread while [block] waits. */
fun <T> onPage(page: () -> Unit, ms: Long = 30_000, block: suspend () -> T): T {
    val done = java.util.concurrent.CompletableFuture<T>()
    Thread { try { done.complete(kotlinx.coroutines.runBlocking { block() }) } catch (e: Throwable) { done.completeExceptionally(e) } }.start()
    com.pelberio.mika.until(ms, "the page") { page(); done.isDone }
    return try { done.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
}
