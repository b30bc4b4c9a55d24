package com.pelberio.mika.core.eval

import kotlinx.serialization.Serializable

/** Another wording of a task's goal, with its own checks when they differ. */
@Serializable
data class EvalVariant(val goal: String, val checks: List<Check>? = null)
