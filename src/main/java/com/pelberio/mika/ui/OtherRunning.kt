package com.pelberio.mika.ui

/** Active ids other than the current one. */
internal class OtherRunning {
    /**
     * Drops every copy of current and keeps the order; empty in gives empty out.
     */
    suspend operator fun invoke(active: List<String>, current: String): List<String> =
        active.filter { it != current }
}
