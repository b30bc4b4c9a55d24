package com.pelberio.mika.cap.phone.a11y

/**
 * 按下后区分 tap / drag / hold: 移动超过 [slopPx] 判 drag, 仍是 tap 时超时判 hold.
 */
internal class HoldGesture(private val slopPx: Float) {
    enum class Kind { Tap, Drag, Hold }

    var kind = Kind.Tap
        private set

    fun down() = Kind.Tap.also { kind = it }

    fun move(dist: Float): Kind {
        // Only Tap can turn into Drag or Hold; after that the kind stays until down().
        if (kind == Kind.Tap && dist > slopPx) kind = Kind.Drag
        return kind
    }

    fun timeout(): Kind {
        if (kind == Kind.Tap) kind = Kind.Hold
        return kind
    }
}
