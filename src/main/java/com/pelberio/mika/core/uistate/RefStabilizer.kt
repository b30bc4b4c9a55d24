package com.pelberio.mika.core.uistate

/**
 * Keeps element refs working across snapshots: a ref the model took from an older snapshot of the
 * same screen is found again in the latest one.
 */
class RefStabilizer(private val keep: Int = 4) {
    private val snapshots = ArrayDeque<ScreenSnapshot>()

    @Synchronized
    fun add(snapshot: ScreenSnapshot) {
        snapshots.removeAll { it.snapshotId == snapshot.snapshotId }
        snapshots.addLast(snapshot)
        while (snapshots.size > keep) snapshots.removeFirst()
    }

    @Synchronized
    fun latest(): ScreenSnapshot? = snapshots.lastOrNull()

    @Synchronized
    fun snapshot(id: String): ScreenSnapshot? = snapshots.firstOrNull { it.snapshotId == id }

    /** Where [ref] from snapshot [snapshotId] is in the latest snapshot. */
    @Synchronized
    fun resolve(ref: String, snapshotId: String): Resolved {
        val latest = snapshots.lastOrNull() ?: return Resolved.Unknown
        val from = snapshots.firstOrNull { it.snapshotId == snapshotId } ?: return Resolved.Expired
        if (from === latest) {
            return if (latest.elements.any { it.ref == ref }) Resolved.Current(ref, latest.snapshotId) else Resolved.Unknown
        }
        if (from.packageName != latest.packageName) return Resolved.Expired
        val idx = from.elements.indexOfFirst { it.ref == ref }.takeIf { it >= 0 } ?: return Resolved.Unknown
        val prior = locators(from)
        val found = relocate(prior[idx], prior, locators(latest), minOf(latest.screenW, latest.screenH))
            as? Relocation.Found ?: return Resolved.Expired
        return Resolved.Current(latest.elements[found.index].ref, latest.snapshotId)
    }

    private fun locators(s: ScreenSnapshot): List<ElementLocator> {
        var last: String? = null
        return s.elements.map { e ->
            ElementLocator(e.role, e.name, e.resourceId, e.centerX, e.centerY, last, e.hint)
                .also { if (e.name.isNotBlank()) last = e.name }
        }
    }
}
