package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.keepsKeyboard

/**
 * Edit-dialog body: an optional kind picker over the editable content and keyword fields.
 * Reads the dialog's draft [kind], content and keywords bindings.
 */
@Composable
private fun EditDialogContent(
    withKind: Boolean,
    kind: MutableIntState,
    text: MutableState<String>,
    words: MutableState<String>,
) {
    // Vertical stack of the optional kind picker and the content / keywords fields.
    Column {
        // When withKind is false, no picker is shown and kind is never written here.
        if (withKind) {
            // The chosen segment's index is written to kind, so kind values must line up with
            // KIND_NAMES positions.
            SegmentedControl(
                options = KIND_NAMES,
                selected = kind.intValue,
                onSelect = { kind.intValue = it },
                modifier = Modifier.padding(bottom = 8.dp),
                // One test tag per segment, in [KIND_NAMES] order.
                tags = listOf("memory-kind-fact", "memory-kind-preference", "memory-kind-procedure"),
            )
        }
        // Both fields are controlled: each edit replaces the bound state's value, and the field
        // shows only what that state holds.
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = { Text(stringResource(R.string.memory_edit_content)) },
            modifier = Modifier.fillMaxWidth().keepsKeyboard().testTag("memory-content"),
        )
        OutlinedTextField(
            value = words.value,
            onValueChange = { words.value = it },
            label = { Text(stringResource(R.string.memory_keywords)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).keepsKeyboard().testTag("memory-keywords"),
        )
    }
}
