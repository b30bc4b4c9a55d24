package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.theme.MikaTheme

// Manual model entry row, which lets the user type a model name and use it.
@Composable
fun ManualModel(
    p: Provider,
    state: ListState,
    first: Boolean,
    onUse: (String) -> Unit,
) {
    // rememberSaveable keeps the typed name across configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    val running = state == ListState.Running
    // A blank name, or a test already running, disables Use, so a second submission can't start
    // mid-test.
    val enabled = name.isNotBlank() && !running
    val preset = ProviderPresets.forHost(p.baseUrl)
    // The preset matched from the base URL's host decides the kind when there is one, so the
    // example text can differ from the provider's stored kind; it falls back to that kind only
    // when no preset matches.
    val kind = preset?.kind ?: p.kind
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        detail = ModelSetupCopy.modelExample(kind),
        value = name,
        onValueChange = { name = it },
        isFirst = first,
        tag = Modifier.testTag("manual-model"),
    ) {
        // The name is trimmed before it reaches onUse, so surrounding spaces never become part of
        // the model name.
        Text(
            text = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE,
            modifier =
                Modifier
                    .clickable(enabled = enabled) { onUse(name.trim()) }
                    .testTag("manual-model-use"),
            color = if (enabled) MikaTheme.colors.accent else MikaTheme.colors.ink3,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
