package com.pelberio.mika.core.knowledge

/** One guide as listed: a skill, app or site guide, or a personal skill. [files] starts with the main document. */
data class GuideInfo(
    val kind: String,
    val name: String,
    val display: String,
    val description: String,
    val aliases: List<String> = emptyList(),
    val terms: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val apps: List<String> = emptyList(),
    val sites: List<String> = emptyList(),
)
