/*
 * Renders the value part of a ChatGPT connection row, picking one label and tone from the sign-in
 * flag and the model-listing state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

class ChatGptConnectionStatusRow(
    private val signedIn: Boolean,
    private val state: ListState,
) {
    @Composable
    fun RowScope.Value() {
        // Branch order sets the priority: signed out beats Running, which beats Failed, and any
        // other state counts as signed in.
        when {
            !signedIn -> RowValue(ModelsCopy.CHATGPT_SIGNED_OUT, ValueTone.Warn)
            state == ListState.Running -> RowValue(ModelsCopy.LISTING)
            state is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
            else -> RowValue(ModelsCopy.CHATGPT_SIGNED_IN, ValueTone.Ok)
        }
    }
}
