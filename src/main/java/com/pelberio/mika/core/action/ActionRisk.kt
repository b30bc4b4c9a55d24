package com.pelberio.mika.core.action

/** How much an action can change, for approval: reading, changing, reaching out, or undoable never. */
enum class ActionRisk { Read, Change, External, Irreversible }
