package com.pelberio.mika.core.action

/** The approval risk a tool declares. */
data class Risk(val level: ActionRisk)
