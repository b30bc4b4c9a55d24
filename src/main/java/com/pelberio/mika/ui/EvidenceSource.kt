package com.pelberio.mika.ui

import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.record.RunEvent

/** What an answer rests on: the texts its run read, in order, each with the step and where it was seen. */
data class EvidenceSource(val items: List<Item>) {
    data class Item(val step: Int, val text: String, val place: String?, val atMs: Long)

    val isEmpty: Boolean get() = items.isEmpty()
}

/** The texts [events] record as read, with app places named by [appLabel]. */
internal fun evidenceSource(events: List<RunEvent>, appLabel: (String) -> String): EvidenceSource =
    EvidenceSource(
        events.filterIsInstance<RunEvent.Observed>()
            .filter { it.text.isNotBlank() }
            .map { o ->
                val where = o.place?.let { if (it.kind == PlaceKind.App) appLabel(it.id) else it.id }
                EvidenceSource.Item(o.step, o.text, where ?: o.source.ifBlank { null }, o.atMs)
            },
    )
