package com.pelberio.mika.core.selfcheck

/** Where one check stands. */
enum class CheckStatus { Pending, Running, Pass, Partial, Fail, Skipped }
