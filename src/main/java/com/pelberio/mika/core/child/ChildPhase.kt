package com.pelberio.mika.core.child

import kotlinx.serialization.Serializable

@Serializable
enum class ChildPhase { Running, Completed, Interrupted, Unknown }
