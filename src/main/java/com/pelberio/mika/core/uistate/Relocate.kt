package com.pelberio.mika.core.uistate

import kotlin.math.hypot

/**
 * Finds [target] (one of [prior]) among [fresh]: candidates of the same role score on name, resource
 * id, hint, the name before them and distance (scaled by the view's shorter [side]). The best must
 * clearly beat the runner-up, or the answer is [Relocation.Ambiguous].
 */
fun relocate(target: ElementLocator, prior: List<ElementLocator>, fresh: List<ElementLocator>, side: Int): Relocation {
    val scale = side.coerceAtLeast(1).toDouble()
    val twins = prior.count { it.role == target.role && it.name == target.name && it.resourceId == target.resourceId }
    val scored = fresh.mapIndexedNotNull { i, c ->
        if (c.role != target.role) return@mapIndexedNotNull null
        var s = 0.0
        if (target.name.isNotBlank()) s += if (c.name == target.name) 4.0 else if (c.name.isNotBlank()) -2.0 else 0.0
        if (target.resourceId != null) s += if (c.resourceId == target.resourceId) 2.0 else -1.0
        if (target.hint != null && c.hint == target.hint) s += 1.0
        if (twins > 1 && target.afterContext != null && c.afterContext == target.afterContext) s += 1.5
        s -= 2.0 * hypot((c.centerX - target.centerX).toDouble(), (c.centerY - target.centerY).toDouble()) / scale
        i to s
    }.sortedByDescending { it.second }
    val best = scored.firstOrNull() ?: return Relocation.Gone
    if (best.second < 1.0) return Relocation.Gone
    val next = scored.getOrNull(1)
    if (next != null && best.second - next.second < 0.5) return Relocation.Ambiguous
    return Relocation.Found(best.first, best.second)
}
