package com.pelberio.mika.capsule

/** When the floating capsule shows: never, while tasks run, or always. */
enum class CapsuleMode {
    Off,
    DuringTasks,
    Always,
    ;

    companion object {
        val DEFAULT: CapsuleMode = DuringTasks
    }
}
