/*
 * Copies takeover queue ranks onto capsule rows; rows without a matching run, a takeover or a
 * non-negative ahead rank stay unchanged.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.task.TaskRun

internal fun CapsuleController.capsuleControllerRunsOwnerRanks(all: List<TaskRun>, list: List<CapsuleRun>): List<CapsuleRun> {
    return list.map { c ->
        val owner = all.find { it.key == c.key }?.takeover ?: return@map c
        val rank = takeoverQueue.ahead(owner)
        if (rank >= 0) c.copy(ahead = rank, behind = takeoverQueue.behind(owner)) else c
    }
}
