package com.pelberio.mika.core.knowledge

/** Where learned app knowledge stands: a draft to review, on trial, verified by runs, or set aside. */
enum class AppKnowledgeStage { Draft, Trial, Verified, Archived }
