/*
 * Supplies the single-line field for renaming a conversation as a composable function object. The
 * text lives in a caller-owned MutableState, so edits survive recomposition and the caller can
 * seed or read them. Pressing Done passes the trimmed text to onSave only when ok is true.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.pelberio.mika.ui.components.keepsKeyboard

/**
 * The caller's FocusRequester is bound to the field, so the caller can move focus into it
 * programmatically.
 */
private class RenameFieldContent(
    private val focus: FocusRequester,
    private val ok: Boolean,
    private val onSave: (String) -> Unit,
    private val valueState: MutableState<TextFieldValue>,
) : @Composable (() -> Unit) {
    @Composable()
    override fun invoke() {
        OutlinedTextField(
            value = valueState.value,
            onValueChange = { next ->
                valueState.value = next
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester = focus)
                .keepsKeyboard()
                .testTag(tag = "rename-conversation-field"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (ok) {
                        // Surrounding whitespace is dropped, so "  Notes " is saved as "Notes".
                        // When ok is false, Done leaves the text unsaved.
                        onSave(valueState.value.text.trim().toString())
                    }
                },
            ),
        )
    }
}
