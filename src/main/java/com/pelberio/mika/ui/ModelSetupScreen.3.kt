package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Providers section: the provider list, the add-provider entry, the probe
// note, the pick-main-role prompt and the key note.
@Composable
private fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = MikaTheme.colors
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            // A signed-out state replaces the usual provider line entirely.
            ui.providers.forEachIndexed { index, p ->
                val line = if (ui.signedOut(p)) ModelsCopy.CHATGPT_SIGNED_OUT
                else ModelsCopy.providerLine(p, ui.listing[p.id], ui.rolesOf(p))
                ProviderRow(
                    provider = p,
                    providerLine = line,
                    isFirst = index == 0,
                    roleHint = ModelsCopy.UNVERIFIED.takeIf {
                        // The hint shows if any model is unverified, or if the provider is
                        // untested yet already holds a role. An untested provider with no roles
                        // gets no hint.
                        ui.unverified(p).isNotEmpty() ||
                            (ui.untested(p) && ui.rolesOf(p).isNotEmpty())
                    },
                ) { actions.openProvider(p.id) }
            }
            // While the form is open, the add row is hidden so the form below stands in for it.
            if (!ui.showForm) {
                ListRow(
                    icon = MikaIcons.plus,
                    title = ModelsCopy.ADD_PROVIDER,
                    tint = c.accent,
                    leadingTone = TileTone.Accent,
                    onClick = actions.openForm,
                )
            }
        }
    }

    ui.probeNote?.let { note ->
        FooterNote(note, modifier = Modifier.testTag("setup-probe-note"), color = c.warn)
    }

    // Prompt to choose the main model while a probe is pending and no main role is set
    ui.pickToProbe?.let {
        // Once a main role exists, this prompt stays hidden even with a probe pending.
        if (ui.roles.main == null) {
            // Padding before clickable sits outside the tap area. The 4dp vertical padding after
            // it sits inside, enlarging the target.
            Text(
                text = ModelSetupCopy.PICK_MAIN,
                color = c.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(start = 16.dp, bottom = 12.dp)
                    .clickable { actions.pickRole(ModelRole.Main) }
                    .testTag("setup-pick-main")
                    .padding(vertical = 4.dp),
            )
        }
    }

    if (ui.showForm) {
        AddProviderForm(ui, actions)
    }
    // The key note always shows, even with no providers.
    FooterNote(ModelsCopy.KEY_NOTE)
}
