package com.pelberio.mika.capsule

import com.pelberio.mika.chat.ConversationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** A new thread: load its chat title from the store and rebuild the thread view when it changed. */
class ThreadTitleCollector(
    private val controller: CapsuleController,
    private val store: ConversationStore,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Skip values for a thread that is no longer current, so no IO load is started for them.
        if (value != controller.threadOf) return
        val title = withContext(Dispatchers.IO) { store.title(value) }
        // The thread may have changed while the title was loading.
        if (value != controller.threadOf || title == controller.pastTitle) return
        // Recording the title first means a repeat with the same title rebuilds nothing.
        controller.pastTitle = title
        controller.rebuildThread()
    }
}
