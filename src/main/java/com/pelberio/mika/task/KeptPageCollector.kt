package com.pelberio.mika.task

import com.pelberio.mika.cap.web.KeptPage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards kept-page changes to the service. A null is only forwarded when a page
 * was kept before, so it marks a close.
 */
internal class KeptPageCollector(
    private val had: Ref.BooleanRef,
    private val service: TaskService,
) : FlowCollector<KeptPage?> {
    override suspend fun emit(value: KeptPage?) {
        // Repeated nulls are dropped: after one close, had stays false until a page is kept again.
        if (value != null || had.element) {
            had.element = value != null
            service.onKeptPage(value)
        }
    }
}
