/*
 * Renders the settings sub-pages, each built as a PageScaffold with a back callback, GroupCard
 * sections, group labels and footer notes, with most row content handed to helper composables.
 * Persisted values arrive as parameters and user changes leave through callbacks. The screens
 * themselves keep only short-lived UI state in remember, such as whether a dialog is open and the
 * custom step-limit text. LanguageScreen differs: it reads the theme mode from FeatureFlags and
 * observes it as a flow. Confirmation dialogs follow one pattern: a remembered Boolean is set by a
 * row and cleared by either button, and confirm clears it before running the action. The label
 * helpers map enums to string resources.
 */
package com.pelberio.mika.ui

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.settings.ChannelRow
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.settings.notificationOverview
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** 步骤上限弹窗里的常用档。 */
internal val STEP_LIMIT_PRESETS = listOf(30, 60, 120, 240)

/** Phone — 管理分身手机：状态 + 接入通道。 */
@Composable
internal fun PhoneOpsScreen(
    status: SystemStatus,
    androidRelease: String,
    onProblem: (Problem) -> Unit,
    onRepair: () -> Unit,
    onUnpair: () -> Unit,
    onBack: () -> Unit,
) {
    // Recomputed from status on every recomposition, so the status group always renders against
    // the latest status rather than a cached result.
    val check = Prerequisites.check(status, true)
    // The MutableState object itself goes to PhoneOpsUnpairContent so a row inside it can open the
    // dialog by writing it, while the delegate below reads the same state to decide whether to
    // show that dialog.
    val confirmUnpairState = remember { mutableStateOf(false) }
    var confirmUnpair by confirmUnpairState
    PageScaffold(title = stringResource(R.string.settings_phone_ops), onBack = onBack) {
        // 状态：Android 版本 + 分身手机连接状态。
        GroupLabel(stringResource(R.string.settings_status))
        GroupCard {
            PhoneOpsGroupContent(status, check, onProblem, androidRelease)
        }
        // 接入通道（Android 12+）：分身手机管理 + 用量说明。
        if (status.sdkInt >= Build.VERSION_CODES.S) {
            GroupLabel(stringResource(R.string.phone_channel))
            GroupCard {
                PhoneOpsUnpairContent(onRepair, status, confirmUnpairState)
            }
            FooterNote(PhoneSetupCopy.usageNote(status.helperRestart))
        }
    }
    // The dialog is emitted after the scaffold rather than inside it. Confirm resets the flag
    // before calling onUnpair, so the dialog closes on the next recomposition whatever onUnpair
    // does.
    if (confirmUnpair) {
        // 取消分身手机前二次确认
        MikaDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { },
            text = { },
            confirmButton = {
                TextButton({ confirmUnpair = false; onUnpair() }) { }
            },
            dismissButton = {
                TextButton({ confirmUnpair = false }) { }
            },
        )
    }
}

/** Notifications — 通知总览 + 任务通知分组。 */
@Composable
internal fun NotificationsScreen(
    status: SystemStatus,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
) {
    // Computed once per recomposition and shared by the master row and the channel rows, so both
    // read the same snapshot of status.
    val o = notificationOverview(status)
    PageScaffold(title = StatusCopy.NOTIFICATIONS, onBack = onBack) {
        GroupCard { NotificationMasterRow(o, onFix) }
        GroupLabel(stringResource(R.string.settings_task_notifs))
        GroupCard { NotificationChannelRows(o, onFix) }
        FooterNote(StatusCopy.NOTIF_FOOTER)
    }
}

/** 一行通知通道 = [铃铛图标 · title+when · 档位值 ▸]；点击交给 [onFix] 修复。 */
@Composable
internal fun ChannelRowItem(title: String, whenText: String, row: ChannelRow, fix: Fix, onFix: (Fix) -> Unit, first: Boolean = false) {
    // The displayed level text and its tone both come from the row, so the value colour follows
    // the channel's level.
    val (label, tone) = StatusCopy.channelLevelValue(row)
    // The tile turns to the warning tone when row.warn is set, and a click forwards the
    // caller-supplied fix unchanged.
    ListRow(
        icon = MikaIcons.bell, title = title, subtitle = whenText, first = first,
        tone = if (row.warn) TileTone.Warn else TileTone.Neutral, onClick = { onFix(fix) },
    ) {
        RowValue(label, tone)
        RowChevron()     // 各档都可能需去修，恒显 chevron
    }
}

/** During-work — 运行中设置二级页：自主、保持亮屏/静音、并行、步骤上限、自改配置与操作节奏。 */
@Composable
internal fun DuringWorkScreen(
    keepScreenOn: Boolean, onKeepScreenOn: (Boolean) -> Unit,
    muteTarget: Boolean, onMuteTarget: (Boolean) -> Unit,
    parallel: ParallelSetting?, onParallelMax: (Int) -> Unit,
    onBack: () -> Unit, autonomous: Boolean = false, onAutonomous: (Boolean) -> Unit = {},
    operatingPace: OperatingPace = OperatingPace.DEFAULT,
    onOperatingPace: (OperatingPace) -> Unit = {},
    selfConfig: Boolean = false, onSelfConfig: (Boolean) -> Unit = {},
    stepLimit: Int? = null, onStepLimit: (Int?) -> Unit = {},
) {
    // 步骤上限：null = 不限（选「关」写 null，不写 0）。
    val editingLimitState = remember { mutableStateOf(false) }
    // Both state holders are passed as objects into DuringWorkRowsContent so the rows there can
    // change them, while the delegates here read them to drive the dialog below.
    var editingLimit by editingLimitState
    val customLimitState = remember { mutableStateOf("") }
    // This text lives at screen level and is not cleared on pick or dismiss, so whatever was typed
    // is still there when the dialog is reopened.
    var customLimit by customLimitState
    PageScaffold(title = stringResource(R.string.settings_during_work), onBack = onBack) {
        GroupLabel(AutonomyCopy.GROUP)
        GroupCard { with(AutonomyRowContent(onAutonomous, autonomous)) { invoke() } }
        // 保持亮屏 + 静音目标 + 并行上限 + 步骤上限入口
        GroupCard { with(DuringWorkRowsContent(
                keepScreenOn = keepScreenOn, onKeepScreenOn = onKeepScreenOn,
                muteTarget = muteTarget, onMuteTarget = onMuteTarget,
                stepLimit = stepLimit, parallel = parallel, customLimitState = customLimitState,
                editingLimitState = editingLimitState, onParallelMax = onParallelMax)) { invoke() } }
        // onCustom keeps only digits and the first three of them, so "12a45" becomes "1245" and
        // then "124". The field therefore tops out at 999, and the dialog's own 1..500 check
        // rejects anything above 500. onPick passes on the choice, null meaning off, and then
        // closes the dialog.
        if (editingLimit) StepLimitDialog(
            current = stepLimit,
            custom = customLimit,
            onCustom = { customLimit = it.filter(Char::isDigit).take(3) },
            onPick = { onStepLimit(it); editingLimit = false },
            onDismiss = { editingLimit = false },
        )
        // 可改自身配置 + 操作节奏
        GroupCard { SelfConfigGroupContent(selfConfig = selfConfig, onSelfConfig = onSelfConfig) }
        GroupLabel(stringResource(R.string.settings_pace))
        GroupCard { PaceGroupContent(operatingPace = operatingPace, onOperatingPace = onOperatingPace) }
        FooterNote(stringResource(R.string.settings_pace_foot))
    }
}

/** 步骤上限弹窗 — 不限 + 常用档单选 + 自定义行(1-500)。
 *  自定义越界/非法时确定按钮置灰并显错误提示。 */
@Composable
private fun StepLimitDialog(
    current: Int?,
    custom: String,
    onCustom: (String) -> Unit,
    onPick: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Yields a number only when the text parses and falls within 1..500: "0" and "501" give null,
    // "500" gives 500, and an empty field gives null. This single value drives the error flag, the
    // error text and the confirm button.
    val customVal = custom.toIntOrNull()?.takeIf { it in 1..500 }
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { },
        text = {
            Column {
                Text(
                    stringResource(R.string.settings_step_limit_sub),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Off is selected when current is null, and a preset when it equals current. A
                // current value such as 45, which is not a preset, selects no row. Tapping a row
                // picks it at once, without needing confirm.
                RadioRow(stringResource(R.string.settings_step_limit_off), current == null, { onPick(null) }, first = true)
                STEP_LIMIT_PRESETS.forEach { n ->
                    RadioRow(trPlural(R.plurals.chat_steps_n, n), current == n, { onPick(n) })
                }
                // The error flag needs non-empty text, so an empty field shows no error even
                // though confirm stays disabled.
                OutlinedTextField(
                    value = custom,
                    onValueChange = onCustom,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    label = { },
                    isError = custom.isNotEmpty() && customVal == null,
                    singleLine = true,
                )
                // Uses the same condition as isError, so the message and the red field always
                // appear together.
                if (custom.isNotEmpty() && customVal == null) {
                    Text(
                        stringResource(R.string.settings_step_limit_invalid),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                { customVal?.let(onPick) },
                enabled = customVal != null,
            ) { }
        },
        dismissButton = { TextButton(onDismiss) { } },
    )
}

/** 操作节奏档位名。 */
@Composable
internal fun paceLabel(p: OperatingPace): String = stringResource(
    when (p) {
        // This when has no else, so it must cover every OperatingPace constant, and adding a new
        // pace will not compile until it is mapped here.
        OperatingPace.FAST -> R.string.settings_pace_fast
        OperatingPace.STANDARD -> R.string.settings_pace_standard
        OperatingPace.HUMAN -> R.string.settings_pace_human
    }
)

/** 操作节奏档位说明。 */
@Composable
internal fun paceDetail(p: OperatingPace): String = stringResource(
    when (p) {
        // Mirrors paceLabel case for case; a new pace needs a detail string here as well.
        OperatingPace.FAST -> R.string.settings_pace_fast_detail
        OperatingPace.STANDARD -> R.string.settings_pace_standard_detail
        OperatingPace.HUMAN -> R.string.settings_pace_human_detail
    }
)

/** 并行上限 −/+ 行（1 到 3）；不支持时灰显、显示原因，固定 1 个任务。 */
@Composable
internal fun ParallelRow(p: ParallelSetting, onMax: (Int) -> Unit) {
    // A non-null reason marks the capability as unsupported and is also shown as the subtitle,
    // replacing the usual description.
    val supported = p.cap.reason == null
    ListRow(icon = MikaIcons.phone, title = stringResource(R.string.settings_parallel),
        subtitle = p.cap.reason ?: stringResource(R.string.settings_parallel_sub),
        first = false, titleColor = if (supported) MikaTheme.colors.ink else MikaTheme.colors.ink3) {
        if (!supported) {
            // When unsupported, the row shows a fixed count of one task and no −/+ controls, so
            // onMax cannot be called.
            RowValue(trPlural(R.plurals.settings_count_tasks, 1))
        } else {
            // For example, with maxTasks at 2, minus emits 1 and plus emits 3; at 1, minus is
            // disabled and greyed.
            val canMinus = p.maxTasks > 1
            // The remember is keyed on p so that the lambda captures the current p.maxTasks. Without
            // that key it would keep stepping from a stale value.
            val minusClick = remember(onMax, p) { { onMax(p.maxTasks - 1) } }
            // The minus sign is a clickable Text whose colour follows the same maxTasks > 1 test
            // as its enabled flag, so a greyed sign is never tappable.
            Text("−", modifier = Modifier.clickable(enabled = canMinus, onClick = minusClick).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (p.maxTasks > 1) MikaTheme.colors.accent else MikaTheme.colors.ink3, fontSize = 18.sp)
            RowValue(trPlural(R.plurals.settings_count_tasks, p.maxTasks))
            // The button is disabled at 3, so with p.maxTasks in 1..3 the row only ever emits values in
            // 1..3.
            val canPlus = p.maxTasks < 3   // 上限 3
            val plusClick = remember(onMax, p) { { onMax(p.maxTasks + 1) } }
            // Disabled and greyed at 3, matching canPlus, which is what keeps emitted values at or
            // below 3.
            Text("+", modifier = Modifier.clickable(enabled = canPlus, onClick = plusClick).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (p.maxTasks < 3) MikaTheme.colors.accent else MikaTheme.colors.ink3, fontSize = 18.sp)
        }
    }
}

/** 胶囊呈现方式二级页：模式单选 + 说明。 */
@Composable
internal fun CapsuleScreen(
    mode: CapsuleMode,
    onMode: (CapsuleMode) -> Unit,
    onBack: () -> Unit,
) {
    PageScaffold(title = CapsuleSettingsCopy.TITLE, onBack = onBack) {
        GroupCard { with(CapsuleModeRadioContent(mode, onMode)) { invoke() } }
        // Two footers follow the radio group, with the mode explanation placed before the
        // background note.
        FooterNote(CapsuleSettingsCopy.FOOTNOTE)
        FooterNote(CapsuleSettingsCopy.BACKGROUND)
    }
}

/** Language — 外观 + 界面语言二级页。 */
@Composable
internal fun LanguageScreen(language: AppLanguage, onLanguage: (AppLanguage) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered with no key, so the flags object is fetched once for the life of this
    // composition.
    val flags = remember { FeatureFlags.get(context) }
    val themeFlow = remember(flags) { flags.themeModeChanges() }
    // Starts from the current themeMode so the first frame has a value before the flow emits. The
    // State object, not its value, is handed to the appearance group below.
    val theme = themeFlow.collectAsState(initial = flags.themeMode())
    PageScaffold(
        title = stringResource(R.string.appearance_title),
        onBack = onBack,
    ) {
        // 外观（跟随系统/浅色/深色）与界面语言互相独立。
        GroupLabel(stringResource(R.string.appearance_group))
        GroupCard { AppearanceGroupContent(themeMode = theme, flags = flags) }
        GroupLabel(stringResource(R.string.language_title))
        GroupCard { LanguageGroupContent(language = language, onLanguage = onLanguage) }
    }
}

/** 语言枚举 → 显示名。 */
@Composable
internal fun languageLabel(l: AppLanguage): String = stringResource(
    when (l) {
        // This when has no else, so every AppLanguage constant needs a display-name resource here
        // or the code will not compile.
        AppLanguage.System -> R.string.language_system
        AppLanguage.SimplifiedChinese -> R.string.language_simplified_chinese
        AppLanguage.TraditionalChinese -> R.string.language_traditional_chinese
        AppLanguage.Arabic -> R.string.language_arabic
        AppLanguage.English -> R.string.language_english
        AppLanguage.Japanese -> R.string.language_japanese
        AppLanguage.Korean -> R.string.language_korean
        AppLanguage.Spanish -> R.string.language_spanish
        AppLanguage.Portuguese -> R.string.language_portuguese
        AppLanguage.Russian -> R.string.language_russian
        AppLanguage.Indonesian -> R.string.language_indonesian
    }
)

/** WebSites — 已登网站管理二级页。 */
@Composable
internal fun WebSitesScreen(state: WebSitesState, onBack: () -> Unit) {
    PageScaffold(title = stringResource(R.string.settings_web_logins), onBack = onBack) {
        WebSitesSection(state, false)
    }
}

/** 沙盒二级页。 */
@Composable
internal fun SandboxScreen(onBack: () -> Unit) {
    PageScaffold(title = stringResource(R.string.settings_sandbox), onBack = onBack) {
        AdvancedSettings()
    }
}

/** Routes — 已记路线二级页；清空需二次确认。 */
@Composable
internal fun RoutesScreen(count: Int?, onClear: () -> Unit, onBack: () -> Unit) {
    // Same confirmation pattern as the unpair dialog: the count row receives the state object to
    // open the dialog, and confirm clears the flag before calling onClear.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    PageScaffold(title = stringResource(R.string.settings_routes), onBack = onBack) {
        GroupCard { with(RoutesScreenCountRow(count, confirmClearState)) { invoke() } }
    }
    if (confirmClear) {
        // 清空路线前二次确认
        MikaDialog(
            onDismissRequest = { confirmClear = false },
            title = { },
            text = { },
            confirmButton = { TextButton({ confirmClear = false; onClear() }) { } },
            dismissButton = { TextButton({ confirmClear = false }) { } },
        )
    }
}

/** Recovery — 恢复开关 + 自检入口。 */
@Composable
internal fun RecoveryScreen(
    onBack: () -> Unit,
    onOpenSelfCheck: () -> Unit = {},
) {
    PageScaffold(title = stringResource(R.string.settings_recovery), onBack = onBack) {
        // The switches group takes no arguments; the self-check row calls onOpenSelfCheck, which
        // defaults to a no-op when the caller supplies nothing.
        RecoverySwitches()
        GroupCard { RecoverySelfCheckRow(onOpenSelfCheck) }
    }
}

internal fun appearanceLabel(mode: ThemeMode): String = tr(when (mode) {
    ThemeMode.System -> R.string.appearance_system
    ThemeMode.Light -> R.string.appearance_light
    ThemeMode.Dark -> R.string.appearance_dark
})
