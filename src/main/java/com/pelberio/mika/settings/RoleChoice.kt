package com.pelberio.mika.settings

/** What a role uses: a saved model, whatever Main uses, or nothing. */
sealed interface RoleChoice {
    data class Model(val configId: String) : RoleChoice
    data object SameAsMain : RoleChoice
    data object Off : RoleChoice
}
