package com.pelberio.mika.core.resource

import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Owns what one run acquires (a display, a web stack, MCP connections): each is created in the
 * context it needs and released, newest first, when the scope closes. After close nothing more can
 * be acquired.
 */
class ResourceScope : AutoCloseable {
    private val held = ArrayList<() -> Unit>()
    private var closed = false

    /** Creates a resource with [create] in [context] and registers [release] for it. */
    suspend fun <T> acquire(context: CoroutineContext, release: (T) -> Unit, create: suspend () -> T): T {
        check(!isClosed()) { "resource scope closed" }
        val value = withContext(context) { create() }
        val registered = synchronized(held) {
            if (closed) false else { held += { release(value) }; true }
        }
        if (!registered) {
            release(value)
            error("resource scope closed")
        }
        return value
    }

    private fun isClosed(): Boolean = synchronized(held) { closed }

    /** Releases everything acquired, newest first; a failing release does not stop the others. */
    override fun close() {
        val all = synchronized(held) {
            if (closed) return
            closed = true
            held.toList().also { held.clear() }
        }
        var first: Throwable? = null
        for (r in all.asReversed()) {
            try { r() } catch (t: Throwable) { if (first == null) first = t }
        }
        first?.let { throw it }
    }
}
