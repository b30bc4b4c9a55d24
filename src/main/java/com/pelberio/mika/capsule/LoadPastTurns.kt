package com.pelberio.mika.capsule

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn

/**
 * Read a past session's turns (none if the read fails) and, for the runs of its last [n] turns
 * that are not yet in [known], the places each run points at.
 */
internal fun loadPastTurns(
  controller: CapsuleController,
  n: Int,
  id: String,
  known: HashMap<String, List<String>>,
): Pair<List<Turn>, Map<String, List<String>>> {
  // A failed read yields no turns, and so no runs to look up.
  val all = runCatching { ConversationStore.shared(controller.context).turns(id) }
    .getOrDefault(emptyList())
  // Turns without a run id are dropped; a repeated run id keeps one entry.
  val placesByRun = all.takeLast(n)
    .mapNotNull { it.runId }
    .filterNot(known::containsKey)
    .associateWith(controller::placesIn)
  return all to placesByRun
}
