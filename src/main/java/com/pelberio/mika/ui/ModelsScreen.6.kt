package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
fun ProviderDetailContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    var changingKey by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    /** The "Use as…" sheet is open for this picked model. */
    var using by remember { mutableStateOf<ModelOption?>(null) }
    // Null means no listing state is recorded for this provider, which counts as not running, so
    // the edit and refresh buttons stay enabled.
    val loading = ui.listing[p.id]
    val models = ui.sortedOptions(p)
    Page(title = ModelsCopy.providerName(p), onBack = onBack) {
        // ── Connection ──
        GroupLabel(text = ModelsCopy.CONNECTION)
        when {
            // ChatGpt is checked first. Xai kinds and providers whose signIn is "openrouter" use
            // the account connection; everything else gets the plain key row.
            p.kind == ProviderConfig.Kind.ChatGpt ->
                ChatGptConnection(ui = ui, state = loading, actions = actions)
            p.kind == ProviderConfig.Kind.Xai || p.signIn == "openrouter" ->
                AccountConnection(ui = ui, p = p, state = loading, actions = actions)
            else -> GroupCard {
                // The key itself is changed through the dialog below.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = Chrome.pad, end = Chrome.pad, top = 10.dp, bottom = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = ModelsCopy.providerKey(p.id), modifier = Modifier.weight(1f))
                    BarIconButton(
                        symbol = MikaIcons.edit,
                        contentDescription = ModelsCopy.CHANGE_KEY,
                        onClick = { changingKey = true },
                        enabled = loading != ListState.Running,
                    )
                }
            }
        }
        (loading as? ListState.Failed)?.let {
            FooterNote(text = ModelSetupCopy.failed(it.message), color = c.bad)
        }

        // ── Models ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupLabel(text = ModelsCopy.MODELS, modifier = Modifier.weight(1f))
            BarIconButton(symbol = MikaIcons.refresh,
                contentDescription = ModelsCopy.REFRESH,
                onClick = actions.refresh,
                enabled = loading != ListState.Running)
        }
        // With no options there is no card and no MODELS_NOTE; the notes below explain why.
        if (models.isNotEmpty()) {
            GroupCard {
                // Dividers go only between rows, never before the first one.
                models.forEachIndexed { i, opt ->
                    if (i > 0) CardDivider()
                    ModelChoiceRow(option = opt, showVision = opt.model.isVision(p),
                        colors = c, onClick = { using = opt })
                }
            }
            FooterNote(text = ModelsCopy.MODELS_NOTE)
        }
        // Untested providers get the untested warning; otherwise unverified models are listed.
        val untested = ui.untested(p)
        val unverified = ui.unverified(p)
        // At most one warning is shown: the untested note outranks the unverified list.
        if (untested) {
            FooterNote(text = ModelsCopy.UNTESTED_NOTE, color = c.warn,
                modifier = Modifier.testTag("provider-untested"))
        } else if (unverified.isNotEmpty()) {
            FooterNote(text = ModelsCopy.unverifiedNote(unverified), color = c.warn,
                modifier = Modifier.testTag("provider-unverified"))
        }
        // Test only when this list actually contains models without proof.
        if (unverified.isNotEmpty()) {
            // Retest progress is tracked apart from the model listing, so a running retest does
            // not disable the key or refresh buttons.
            val test = ui.retest[p.id]
            MikaButton(text = if (test == ListState.Running) ModelSetupCopy.TESTING
                    else ModelsCopy.RETEST,
                onClick = actions.retest,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    .testTag("provider-retest"),
                kind = ButtonKind.Secondary,
                size = ButtonSize.Medium,
                enabled = test != ListState.Running)
            (test as? ListState.Failed)?.let {
                FooterNote(text = it.message, color = c.bad,
                    modifier = Modifier.testTag("provider-retest-failed"))
            }
        }
        // An empty list and a null list differ here. Empty gets NO_LIST_NOTE, unless the provider
        // is untested and already shows the untested warning. Null gets NOT_LISTED only when no
        // options are shown and no listing is running.
        if (p.models?.isEmpty() == true && !untested) FooterNote(text = ModelsCopy.NO_LIST_NOTE)
        else if (p.models == null && models.isEmpty() && loading != ListState.Running)
            FooterNote(text = ModelsCopy.NOT_LISTED)

        // Delete.
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            ActionRow(text = ModelsCopy.DELETE, icon = MikaIcons.deleteSweep, color = c.bad,
                onClick = { confirmDelete = true }, testTag = "delete-provider")
        }
    }

    using?.let { opt ->
        UseAsSheet(ui = ui, p = p, id = opt.id,
            onUse = { role -> actions.use(role, opt.id) },
            onVision = { vision -> actions.setVision(opt.id, vision) },
            onDismiss = { using = null })
    }
    if (changingKey) {
        // Remembered inside the branch, so the typed key is forgotten whenever the dialog closes
        // and each reopening starts from an empty field.
        var key by remember { mutableStateOf("") }
        MikaDialog(onDismissRequest = { changingKey = false },
            title = { ModelsTitleText(ModelsCopy.CHANGE_KEY) },
            text = {
                KeyboardDismissArea {
                    MikaTextField(value = key, onValueChange = { key = it },
                    modifier = Modifier.fillMaxWidth(),
                    secure = true, testTag = "change-key-field")
                }
            },
            confirmButton = { TextButton(onClick = {
                changingKey = false
                if (key.isNotBlank()) actions.changeKey(key)
            }) { ModelsTitleText(ModelsCopy.SAVE) } },
            dismissButton = { TextButton(
                onClick = { changingKey = false }) { ModelsTitleText(ModelsCopy.CANCEL) } })
    }
    if (confirmDelete) {
        MikaDialog(onDismissRequest = { confirmDelete = false },
            title = { Text(ModelsCopy.deleteTitle(ModelsCopy.providerName(p))) },
            text = { Text(ModelsCopy.deleteBody(ui.rolesOf(p))) },
            confirmButton = { TextButton(onClick = { confirmDelete = false; actions.remove() },
                modifier = Modifier.testTag("confirm-delete")) {
                Text(ModelsCopy.DELETE, color = c.bad) } },
            dismissButton = { TextButton(
                onClick = { confirmDelete = false }) { ModelsTitleText(ModelsCopy.CANCEL) } })
    }
}
