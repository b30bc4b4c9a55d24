package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    val focus = LocalFocusManager.current
    // Keyed on showForm, so this runs once at first composition and again on each change. Clearing
    // focus when the form closes lets go of any field focus left behind, which also drops the
    // keyboard.
    LaunchedEffect(ui.showForm) { if (!ui.showForm) focus.clearFocus() }

    // Without any provider, picking a role first opens the provider form.
    val onPick: (ModelRole) -> Unit = { role ->
        if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role)
    }

    PageBackground {
        // windowInsetsPadding consumes what it applies, so the ime padding adds only the part of
        // the keyboard that extends beyond the navigation bar.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            TopBar(title = if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, leadingIcon = MikaIcons.back, onLeading = onBack, leadingDesc = stringResource(R.string.back))
            // weight(1f) gives the scrolling content only the height left over, which keeps the
            // onboarding footer pinned below it.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                if (onboarding) {
                    Text(
                        ModelSetupCopy.LEAD,
                        color = colors.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                }
                // Onboarding puts providers before roles and passes no speech or model-context
                // callbacks. The settings view reverses the order and wires both.
                if (onboarding) {
                    ProvidersSection(ui, actions)
                    RolesSection(ui, onPick, actions.setReasoningEffort, onEditSpeech = null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    RolesSection(ui, onPick, actions.setReasoningEffort, onEditSpeech = actions.openSpeech, onModelContextChange = actions.setModelContext)
                    ProvidersSection(ui, actions)
                    // The usage card appears only when an openUsage action is supplied.
                    actions.openUsage?.let { GroupCard { UsageHeadLink(it) } }
                }
                Spacer(Modifier.height(16.dp))
            }
            // The onboarding footer is only shown while the keyboard is hidden.
            val imeHidden = onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0
            if (imeHidden) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                ) {
                    // The total is fixed at 3 and has to be kept in step with the onboarding step
                    // count.
                    ProgressDots(index = Onboarding.dot(OnboardingStep.Model), total = 3, modifier = Modifier.padding(bottom = 14.dp))
                    MikaButton(
                        ModelSetupCopy.NEXT,
                        onClick = actions.next,
                        enabled = ui.canNext,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setup-next"),
                    )
                }
            }
        }
    }
}
