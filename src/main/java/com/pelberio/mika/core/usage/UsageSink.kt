package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage

/** Receives one record per finished model call; [usage] is null when the provider reported none. */
fun interface UsageSink {
    fun record(source: UsageSource, usage: Usage?)
}
