package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.DividerLine
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MinimalRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.wechat.WechatConnectionState

/**
 * 设置页：状态汇总 + 四组导航（基础/隐私/其他/关于）。原则：
 * - 设置页只读状态 + 跳详情页，不在此直接改配置（避免双源）。
 * - 状态行做成可点入口（嵌套可点击项）：病灶就近修复，不混成一条。
 */
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit = {},
    wechatState: WechatConnectionState = WechatConnectionState.NeedsBinding,
    wechatBound: Boolean = false,
    onOpenWechat: () -> Unit = {},
    onOpenAppAccess: () -> Unit = {},
    onOpenDuringWork: () -> Unit = {},
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    onOpenMemory: (() -> Unit)? = null,
    onOpenAdvanced: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
) {
    // Only whether a main model is set reaches the check; a null mainModel counts as missing, and
    // the model name itself is passed only to the basic group.
    val check = Prerequisites.check(status, mainModel != null)

    PageScaffold(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
    ) {
        // 状态汇总行（就近修复）
        StatusSummary(check, onProblem)

        GroupLabel(stringResource(R.string.settings_basic))
        GroupCard {
            SettingsBasicGroup(
                onOpenModels = onOpenModels,
                onOpenPhoneOps = onOpenPhoneOps,
                onOpenWechat = onOpenWechat,
                onOpenDuringWork = onOpenDuringWork,
                onOpenCapsule = onOpenCapsule,
                onOpenLanguage = onOpenLanguage,
                status = status,
                onOpenNotifications = onOpenNotifications,
                mainModel = mainModel,
                wechatState = wechatState,
                wechatBound = wechatBound,
                capsuleMode = capsuleMode,
                language = language,
            )
        }

        GroupLabel(stringResource(R.string.settings_privacy))
        GroupCard {
            SettingsPrivacyGroup(
                onOpenMemory = onOpenMemory,
                onOpenAppAccess = onOpenAppAccess,
            )
        }

        GroupLabel(stringResource(R.string.settings_other))
        GroupCard {
            SettingsOtherGroup(
                onOpenAdvanced = onOpenAdvanced,
            )
        }

        // The about group has no group label, unlike the three groups above it.
        GroupCard {
            SettingsAboutGroup(
                onOpenAbout = onOpenAbout,
                updateVersion = updateVersion,
                versionName = versionName,
            )
        }
    }
}

/** Problem → 用户可见文案（R.string）。*/
@Composable
private fun Problem.label(): String = when (this) {
    // This `when` has no else branch, so every new Problem value needs its own label here before
    // the code compiles.
    Problem.NoModel -> stringResource(R.string.problem_no_model)
    Problem.OverlayDenied -> stringResource(R.string.problem_overlay)
    Problem.ShizukuInactive -> stringResource(R.string.problem_shizuku_inactive)
    Problem.AccessibilityOff -> stringResource(R.string.problem_a11y)
}

/**
 * 就绪度汇总行：全绿给一行 settings_all_ok；有病灶时按病灶一一列出。
 *
 * 每个病灶行单独是可点入口（[onProblem]），而不是整条卡一个入口——
 * 点哪修哪；多个病灶各占一行，避免冒充单一入口。
 */
@Composable
private fun StatusSummary(
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
) {
    // When everything is ready, a single bare row is shown with no card around it, and the early
    // return keeps an empty card from being drawn.
    if (check.ok) {
        MinimalRow(name = stringResource(R.string.settings_all_ok))
        return
    }
    GroupCard {
        // Rows keep the order of check.problems, and each click passes only that row's own problem
        // to onProblem.
        check.problems.forEachIndexed { i, problem ->
            MinimalRow(
                name = stringResource(R.string.ui_settings_startup_g9b027cfb),
                value = problem.label(),
                onClick = { onProblem(problem) },
            )
            // Dividers go only between rows, so one problem gives one row with no divider, and
            // three problems give two dividers.
            if (i < check.problems.size - 1) DividerLine()
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun PreviewAllReady() {
    MikaTheme {
        SettingsContent(
            status = SystemStatus(
                mikaServiceEnabled = true,
                shizukuActive = true,
                screenCaptureReady = true,
                overlayGranted = true,
                notifyReady = true,
            ),
            androidRelease = "14",
            mainModel = "gpt-4o",
            onBack = {},
            onProblem = {},
            onOpenModels = {},
            wechatBound = true,
            onOpenNotifications = {},
            onOpenLanguage = {},
            onOpenMemory = {},
        )
    }
}

/**
 * The fixed 720dp height leaves room for the problem rows above all four groups.
 */
@Preview(showBackground = true, heightDp = 720)
@Composable
private fun PreviewGrouped() {
    MikaTheme {
        // The disabled service and the missing main model make this preview show the problem rows
        // instead of the all-ready row.
        SettingsContent(
            status = SystemStatus(
                mikaServiceEnabled = false,
                shizukuActive = true,
            ),
            androidRelease = "14",
            mainModel = null,
            onBack = {},
            onProblem = {},
            onOpenModels = {},
            wechatState = WechatConnectionState.NeedsReauthorize,
            wechatBound = true,
            onOpenWechat = {},
            onOpenDuringWork = {},
            capsuleMode = CapsuleMode.MORPH,
            onOpenCapsule = {},
            onOpenNotifications = {},
            onOpenMemory = {},
            onOpenAdvanced = {},
            versionName = "1.4.0",
        )
    }
}
