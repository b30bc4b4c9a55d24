package com.pelberio.mika.core.agent

import kotlin.Pair

// Default that supplies no pairs.
private val emptyPairs: suspend () -> List<Pair<String, String>> = { emptyList() }
