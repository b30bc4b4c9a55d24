package com.pelberio.mika.core.knowledge

/** The guide kinds that are App or website knowledge (as against skills). */
val KNOWLEDGE_KINDS: Set<String> = setOf("app", "site")
