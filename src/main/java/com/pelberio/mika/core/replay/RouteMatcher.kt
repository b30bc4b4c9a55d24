package com.pelberio.mika.core.replay

/** Picks the recorded route for a task: the enabled route whose goal, slots filled, says the task. */
class RouteMatcher(val store: RouteStore) {
    fun choose(task: String): RouteChoice? {
        val said = task.trim()
        return store.all().asSequence()
            .filter { !it.disabled && it.steps.isNotEmpty() }
            .mapNotNull { r -> match(r.goal, said)?.let { RouteChoice(r, it) } }
            // The most literal goal wins: fewest words left to slots.
            .maxByOrNull { c -> c.route.goal.length - c.slots.sumOf { it.length } - SLOT.findAll(c.route.goal).count() * 3 }
    }

    private fun match(goal: String, task: String): List<String>? {
        val parts = SLOT.split(goal)
        val order = SLOT.findAll(goal).map { it.groupValues[1].toInt() }.toList()
        val pattern = parts.joinToString("(.+?)") { Regex.escape(it.trim()) }
        val m = Regex("^\\s*$pattern\\s*$").find(task) ?: return null
        val slots = arrayOfNulls<String>(order.maxOrNull() ?: 0)
        order.forEachIndexed { i, n ->
            val v = m.groupValues[i + 1].trim()
            if (slots[n - 1] != null && slots[n - 1] != v) return null
            slots[n - 1] = v
        }
        return slots.map { it ?: return null }
    }

    private companion object {
        val SLOT = Regex("\\{(\\d+)\\}")
    }
}
