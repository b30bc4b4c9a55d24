package com.pelberio.mika.core.knowledge

/** Where learned app knowledge is kept. */
interface AppKnowledgeDraftStore {
    fun all(): List<AppKnowledgeDraft>

    /** The knowledge of [appName] in use now (on trial or verified), if any. */
    fun inUse(appName: String): AppKnowledgeDraft?

    /** Keeps [draft] for review; false when it was declined. */
    fun putPending(draft: AppKnowledgeDraft): Boolean

    /** Counts a run that used the knowledge of [name] on trial. */
    fun recordTrial(name: String, success: Boolean)
}
