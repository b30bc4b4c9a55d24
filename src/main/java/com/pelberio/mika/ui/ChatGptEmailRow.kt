/*
 * Shows the given email unchanged as a row value inside the caller's row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

class ChatGptEmailRow(private val email: String) {
    @Composable
    fun RowScope.Value() {
        RowValue(email)
    }
}
