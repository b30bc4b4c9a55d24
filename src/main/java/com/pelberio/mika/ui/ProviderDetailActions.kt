package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole

/** What a provider's page and its full model list can do to that provider. */
class ProviderDetailActions(
    val refresh: () -> Unit,
    val retest: () -> Unit,
    val use: (ModelRole, String) -> Unit,
    val setVision: (model: String, sees: Boolean) -> Unit,
    val changeKey: (String) -> Unit,
    val remove: () -> Unit,
    val showAll: () -> Unit,
    val manageUsage: () -> Unit,
    val signIn: () -> Unit,
    val signOut: () -> Unit,
    val useAsMain: () -> Unit,
)
