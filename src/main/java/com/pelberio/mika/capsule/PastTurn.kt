package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.Turn

/**
 * 历史回合及其附带的 places。
 */
data class PastTurn(
    val turn: Turn,
    val places: List<String> = emptyList(),
)
