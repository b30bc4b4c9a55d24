package com.pelberio.mika.core.shell

/** How one setup step looks: done, the current one, still to come, or not readable. */
enum class StepMark { Done, Current, Todo, Unknown }
