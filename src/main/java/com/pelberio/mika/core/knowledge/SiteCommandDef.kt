package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

/** A site shortcut command as the index lists it: its name, file, and what it does. */
@Serializable
data class SiteCommandDef(
    val name: String,
    val file: String,
    val description: String = "",
)
