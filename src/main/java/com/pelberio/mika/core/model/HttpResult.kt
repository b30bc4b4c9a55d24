package com.pelberio.mika.core.model

/**
 * One HTTP exchange as the models read it. [body] is the whole response text; after a stream
 * that was consumed as events it is empty.
 */
data class HttpResult(
    val status: Int,
    val retryAfter: String?,
    val body: String,
) {
    val ok: Boolean get() = status in 200..299

    /**
     * Feeds buffered event payloads to a stream decoder, as [HttpSupport.stream] would have. A
     * decoder failure other than a [ModelError] reads as a bad response.
     */
    fun replay(events: List<String>, consume: (String) -> Unit) {
        for (e in events) {
            try {
                consume(e)
            } catch (x: ModelError) {
                throw x
            } catch (x: Exception) {
                throw ModelError.BadResponse(x.message.orEmpty().take(200), x)
            }
        }
    }
}
