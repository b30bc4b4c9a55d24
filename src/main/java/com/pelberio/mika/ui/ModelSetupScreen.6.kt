package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.theme.MikaTheme
import java.util.Locale

// 角色区：列出每个模型角色的卡片及其可选旋钮。
@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onPick: (ModelRole) -> Unit,
    onReasoning: (ModelRole, String) -> Unit,
    onSpeech: (() -> Unit)? = null,
    onContext: ((String, com.pelberio.mika.settings.ModelContextSettings) -> Boolean)? = null,
) {
    GroupLabel(ModelsCopy.ROLES)
    GroupCard {
        // Cards follow ModelRole declaration order, and only index 0 is marked first. Anchor keys
        // are lowercased with Locale.ROOT so the device language cannot change them.
        ModelRole.entries.forEachIndexed { i, role ->
            RoleCard(
                icon = ModelsCopy.roleIcon(role),
                name = ModelsCopy.roleLabel(role),
                line = ModelsCopy.roleLine(ui, role),
                first = i == 0,
                anchorKey = "role-${role.name.lowercase(Locale.ROOT)}",
                onClick = { onPick(role) },
            )
            // 跟随主模型的角色只出推理旋钮。
            if (ui.roles[role] == RoleChoice.SameAsMain) {
                // A role that follows the main model never shows a context control.
                ReasoningControl(ui, role) { r -> onReasoning(role, r) }
            } else {
                // 独立角色按需出推理与上下文旋钮。
                val hasReasoning = hasReasoningAction(ui, role)
                // If onContext is null, the context control stays hidden even for roles that
                // support it.
                val hasContext = onContext != null && hasModelContextControl(ui, role)
                if (hasReasoning || hasContext) {
                    // 顶部细线分隔，下面一行放旋钮。
                    Column(Modifier.padding(start = 70.dp, end = 16.dp)) {
                        Hairline(top = 0.dp)
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (hasReasoning) {
                                // With both controls present, each weight(1f) takes half the row;
                                // a lone control fills the whole row.
                                ReasoningControl(ui, role, Modifier.weight(1f)) { r -> onReasoning(role, r) }
                            }
                            if (hasReasoning && hasContext) {
                                // 两个旋钮之间的竖分隔线。
                                Box(
                                    Modifier
                                        .width(0.5.dp)
                                        .height(14.dp)
                                        .background(MikaTheme.colors.hair)
                                )
                            }
                            // The null check is repeated so the compiler can treat onContext as
                            // non-null here, because it does not carry that knowledge through the
                            // hasContext value.
                            if (onContext != null && hasContext) {
                                ModelContextControl(ui, role, onContext, Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // 语音卡片放在角色列表末尾；onSpeech 为 null 时不渲染。
        if (onSpeech != null) {
            // The speech card never sets first, so it is not treated as the leading card.
            RoleCard(
                icon = ModelsCopy.SPEECH_ICON,
                name = ModelsCopy.SPEECH_LABEL,
                line = ModelsCopy.speechLine(ui),
                anchorKey = "role-speech",
                onClick = onSpeech,
            )
        }
    }
}
