package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

/**
 * One guide in knowledge/index.json. [files] are the extra files beside the main document;
 * [packages] and [domains] match apps and sites; [pace] names how fast to operate there.
 */
@Serializable
data class IndexEntry(
    val kind: String,
    val name: String,
    val display: String = name,
    val description: String = "",
    val aliases: List<String> = emptyList(),
    val terms: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val apps: List<String> = emptyList(),
    val sites: List<String> = emptyList(),
    val packages: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val commands: List<SiteCommandDef> = emptyList(),
    val pace: String? = null,
)
