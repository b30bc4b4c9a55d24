package com.pelberio.mika.core.model

/** The outcome of listing a provider's models. */
sealed class ModelListResult {
    data class Ok(val models: List<ListedModel>) : ModelListResult()

    data class Failed(val reason: ListFailure, val message: String = reason.text) : ModelListResult()
}
