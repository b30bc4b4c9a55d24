package com.pelberio.mika.core.run

import kotlinx.serialization.Serializable

/** A run's id. */
@Serializable
@JvmInline
value class RunId(val value: String) {
    override fun toString(): String = value
}
