package com.pelberio.mika.capsule

/** How much a collapsed capsule dims as it sits idle. */
object CapsuleFade {
    /** Idle time after which a quiet capsule dims. */
    const val AFTER_MS = 3000L
    private const val DIMMED = 0.45f

    /**
     * Something that waits on the user, a handover bar or a failure never dims; a quiet pill
     * or result dims once it has been idle for [AFTER_MS].
     */
    fun alpha(kind: CapsuleKind, needCount: Int, pill: Boolean, idleFor: Long): Float {
        if (needCount > 0 || kind == CapsuleKind.Waiting || kind == CapsuleKind.HandedOver || kind == CapsuleKind.Failed) return 1f
        if (!pill && kind != CapsuleKind.Idle && kind != CapsuleKind.Working) return if (idleFor < AFTER_MS) 1f else 0.7f
        return if (idleFor < AFTER_MS) 1f else DIMMED
    }
}
