package com.pelberio.mika.core.knowledge

import kotlinx.serialization.Serializable

/**
 * Knowledge about one app learned from runs: its [markdown], its [stage], the id of the knowledge
 * it [revises], and whether a newer one [replaced] it. Trials count how runs that used it went.
 */
@Serializable
data class AppKnowledgeDraft(
    val id: String,
    val appName: String,
    val display: String,
    val markdown: String,
    val stage: AppKnowledgeStage = AppKnowledgeStage.Draft,
    val revises: String? = null,
    val replaced: Boolean = false,
    val createdAt: Long = 0L,
    val trials: Int = 0,
    val trialFailures: Int = 0,
)
