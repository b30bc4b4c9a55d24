package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.InferenceRequest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks one traced model call in the coroutine context. While it is present the models tag their
 * requests with the [InferenceRequest] payload, and the HTTP layer records what was sent and the
 * status that came back.
 */
class TraceCall : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TraceCall>

    /** The payloads sent during this call, retries and fallbacks included. */
    val requests: MutableList<InferenceRequest> = java.util.Collections.synchronizedList(mutableListOf())

    /** The HTTP status of the last response. */
    @Volatile var status: Int? = null
}
