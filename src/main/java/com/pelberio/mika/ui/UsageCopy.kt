package com.pelberio.mika.ui

import java.util.Locale

/** 用量的数字格式。 */
object UsageCopy {
    /** A token count, shortened: 950, 12.3K, 4.5M. */
    fun tokens(n: Long): String = when {
        n < 1_000 -> n.toString()
        n < 1_000_000 -> String.format(Locale.ROOT, "%.1fK", n / 1_000.0)
        else -> String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0)
    }
}
