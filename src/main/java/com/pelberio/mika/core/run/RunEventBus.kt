package com.pelberio.mika.core.run

import com.pelberio.mika.core.record.RunEvent
import java.util.concurrent.CopyOnWriteArrayList

/** Passes a run's events on to whoever listens; a bus can listen to another bus. */
class RunEventBus {
    private val listeners = CopyOnWriteArrayList<(RunEvent) -> Unit>()

    fun event(e: RunEvent) {
        listeners.forEach { it(e) }
    }

    /** [target] gets this bus's events until the handle is closed. */
    fun subscribe(target: RunEventBus): AutoCloseable = subscribe(target::event)

    fun subscribe(listener: (RunEvent) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners.remove(listener) }
    }
}
