package com.pelberio.mika.ui

/** Where a model listing, test or sign-in stands. */
sealed interface ListState {
    data object Idle : ListState
    data object Loading : ListState
    data object Running : ListState
    /** The provider refused the key or the session. */
    data object Unauthorized : ListState
    data class Failed(val message: String) : ListState
}
