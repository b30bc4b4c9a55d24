/*
 * Wraps a single branch call on model.store: it copies chat sourceId to targetId at turn, titles
 * the copy via model.branchTitle(base), tags it with origin, and returns the store's Boolean
 * result.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.BranchOrigin

/** Creates a branch of chat [sourceId] as [targetId]. */
internal class BranchCreated(
    private val afterTurn: Boolean,
    private val model: ChatViewModel,
    private val sourceId: String,
    private val targetId: String,
    private val turn: Int,
    private val base: String,
    private val origin: BranchOrigin,
) {
    /** Branches after turn [turn] when [afterTurn], else before it. */
    suspend operator fun invoke(): Boolean =
        if (afterTurn) {
            model.store.branch(
                sourceId,
                targetId,
                turn,
                model.branchTitle(base),
                origin,
            )
        } else {
            // Takes the same arguments as the branch call above; only the store method differs.
            model.store.branchBefore(
                sourceId,
                targetId,
                turn,
                model.branchTitle(base),
                origin,
            )
        }
}
