package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Bottom sheet that assigns [model] of provider [p] to a role: the model id, the provider
 * line, one radio row per role, the sees-images row when the model is among the provider's
 * options, and a cancel row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UseAsSheet(
    ui: ModelSetupUi,
    p: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    // Opens straight to full height, with no half-expanded stop, so every row shows at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("use-as"),
        ) {
            Text(
                model,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = modelIdStyle,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(p)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                style = MikaType.caption,
                color = c.ink3,
            )
            ModelRole.entries.forEachIndexed { i, role ->
                val on = ui.picked(role, p.id, model)
                // A role already held by this provider and model shows the in-use note instead of
                // the role's description.
                RadioRow(
                    name = ModelsCopy.roleName(role),
                    description = if (on) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role),
                    selected = on,
                    first = i == 0,
                    onClick = { onUse(role); onDismiss() },
                )
            }
            // The model's "sees images" capability, shown when the model is among the
            // provider's options.
            val mo = ui.options(p).firstOrNull { it.id == model }
            if (mo != null) {
                // True only while this provider and model hold the Vision role; it feeds both the
                // switch state and its note.
                val forVision = ModelRole.Vision in ui.rolesOf(p.id, model)
                // The switch combines the declared vision capability, the user's own setting and
                // the Vision assignment, so it can differ from the capability alone.
                val sees = ModelOptions.seesImages(mo.capabilities.vision, mo.visionByUser, forVision)
                // Toggling this switch calls onVision with the new value but leaves the sheet
                // open, unlike the role rows.
                ListRow(
                    null,
                    name = ModelsCopy.SEES_IMAGES,
                    description = ModelsCopy.seesNote(mo, forVision),
                    trailing = { Switch(checked = sees, onCheckedChange = onVision) },
                )
            }
            // Cancel — dismiss without choosing.
            ListRow(
                null,
                name = ModelSetupCopy.CANCEL,
                nameColor = c.ink2,
                onClick = onDismiss,
            )
        }
    }
}
