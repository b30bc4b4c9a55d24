package com.pelberio.mika.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.MikaLinks
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * 「关于」页：Hero → [检查更新 | 更新日志] → [反馈问题] → 外链 → 数据承诺横幅 → 页脚。
 * 各弹出式抽屉按当前 [AboutSheet] 显示。
 */
@Composable
public fun AboutScreen(
    /** 当前已安装版本名。 */
    versionName: String,
    /** 构建标识，显示在版本行末尾。 */
    build: String,
    /** 为 true 时版本行显示「Beta」胶囊徽标。 */
    beta: Boolean,
    update: UpdateState,
    /** 「填写反馈」要打开的链接。 */
    issueUrl: String,
    onCheck: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenLicense: () -> Unit,
    onBack: () -> Unit,
    /** 生成诊断文本，供「查看诊断信息」展示。 */
    diagnostics: () -> String = { "" },
) {
    val colors = MikaTheme.colors
    val context = LocalContext.current

    // 当前打开的抽屉；null 表示无。
    var sheet by rememberSaveable { mutableStateOf<AboutSheet?>(null) }

    // 手动检查发起时记下的轮次；manualRounds 超过它即检查结束：有更新弹抽屉，否则 Toast。
    var waitingRound by remember { mutableIntStateOf(-1) }
    // Runs whenever manualRounds changes, but reacts only if a manual check is pending
    // (waitingRound >= 0) and the round count has moved past the recorded one. Rounds started some
    // other way, while nothing is pending, show neither a sheet nor a Toast.
    LaunchedEffect(update.manualRounds) {
        if (waitingRound >= 0 && update.manualRounds > waitingRound) {
            // Reset before branching so the same round cannot produce a second sheet or Toast. The
            // next outcome then needs a new click.
            waitingRound = -1
            when {
                // A found update takes priority over the status. A Failed status only produces the
                // offline Toast when no update is known.
                update.update != null -> sheet = AboutSheet.Update
                update.status == CheckStatus.Failed ->
                    Toast.makeText(context, AboutCopy.OFFLINE_TOAST, Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(context, AboutCopy.UP_TO_DATE_TOAST, Toast.LENGTH_SHORT).show()
            }
        }
    }

    PageScaffold(AboutCopy.TITLE, onBack) {
        Hero(versionName = versionName, build = build, beta = beta)

        // 检查/更新 + 更新日志。
        GroupCard {
            ListRow(
                icon = MikaIcons.refresh,
                title = AboutCopy.CHECK_UPDATE,
                trailing = {
                    TrailingValue(AboutCopy.checkValue(update))
                },
                onClick = {
                    val r = update.update
                    when {
                        // While a check is running, a click neither overwrites waitingRound nor
                        // starts a second check.
                        update.status == CheckStatus.Checking -> Unit // 检查中点击不响应
                        // 已发现更新 → 直接弹更新抽屉。
                        r != null -> sheet = AboutSheet.Update
                        // 否则发起检查，结果见上方 LaunchedEffect。
                        else -> {
                            // Record the round current at click time before starting the check.
                            // Any later increment of manualRounds then marks this check as
                            // finished. waitingRound uses remember, not rememberSaveable, so a
                            // pending wait is lost if the screen is recreated.
                            waitingRound = update.manualRounds
                            onCheck()
                        }
                    }
                },
            )
            ListRow(
                icon = MikaIcons.changelog,
                title = AboutCopy.CHANGELOG,
                trailing = { Text(update.latest?.version ?: AboutCopy.CHANGELOG_LAST_VER_FALLBACK, style = MikaType.caption) },
                onClick = { sheet = AboutSheet.Changelog },
            )
        }

        GroupCard {
            ListRow(
                icon = MikaIcons.issue,
                title = AboutCopy.FEEDBACK,
                onClick = { sheet = AboutSheet.Feedback },
            )
        }

        GroupCard {
            ListRow(
                icon = MikaIcons.code,
                title = AboutCopy.SOURCE_CODE,
                trailing = { ExternalMark() },
                onClick = { onOpenUrl(MikaLinks.REPO) },
            )
        }

        // 数据承诺横幅
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .background(colors.okSoft, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                MikaIcons.shield,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(18.dp),
                tint = colors.ok,
            )
            Text(
                text = AboutCopy.DATA_NOTE,
                style = MikaType.caption,
                color = colors.ink2,
            )
        }

        // 页脚：许可证声明 + 作者行，各自居中。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 句式来自字符串资源（about_released_under），在占位符 %1$s 处插入着色的许可证名。
            val parts = stringResource(R.string.about_released_under).split("%1\$s")
            // Example: "Released under %1$s." splits into before = "Released under " and after =
            // ".". The license name goes between them in the accent colour.
            val before = parts[0]
            // If the string has no placeholder, split yields one element. After is then empty, and
            // the license name is appended at the end. Text after a second placeholder is dropped.
            val after = parts.getOrElse(1) { "" }
            val licenseText =
                buildAnnotatedString {
                    append(before)
                    withStyle(SpanStyle(color = colors.accent)) { append(AboutCopy.LICENSE_LINK) }
                    append(after)
                }
            Text(
                text = licenseText,
                style = MikaType.hint,
                color = colors.ink3,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onOpenLicense)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("about-license"),
            )
            Text(
                text = AboutCopy.AUTHOR,
                style = MikaType.hint,
                color = colors.ink3,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }

    // ── 弹出式抽屉：按当前 [AboutSheet] 显示，共用 [AboutSheetFrame]。
    val close: () -> Unit = { sheet = null }
    when (sheet) {
        null -> {}
        // The sheet is drawn only while update.update is non-null. Otherwise sheet stays Update
        // and nothing is shown until a release is present again.
        AboutSheet.Update -> {
            val r = update.update
            if (r != null) {
                // Close the sheet first so it is no longer open when the link is handled.
                val onOpenUpdate = { url: String -> close(); onOpenUrl(url) }
                UpdateSheet(r, versionName, beta, onOpenUpdate, close)
            }
        }
        AboutSheet.Changelog -> {
            val latest = update.latest
            val onOpenReleases = { close(); onOpenUrl("https://git.example/dev/app/releases") }
            ChangelogSheet(latest, onOpenReleases, close)
        }
        AboutSheet.Feedback -> {
            val onGitHub = { close(); onOpenUrl(issueUrl) }
            // Only one sheet is shown at a time. Setting Diagnostics replaces the feedback sheet
            // directly, without closing it first.
            val onDiagnostics = { sheet = AboutSheet.Diagnostics }
            FeedbackSheet(onGitHub, onDiagnostics, close)
        }
        AboutSheet.Diagnostics -> {
            DiagnosticsSheet(diagnostics, close)
        }
    }
}

@Composable
private fun Hero(
    versionName: String,
    build: String,
    beta: Boolean,
) {
    val colors = MikaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.mika_launcher_art),
            contentDescription = null,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(20.dp)),
        )
        Text(
            text = "xingling",
            style = MikaType.title,
            color = colors.ink,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
        Text(
            text = AboutCopy.TAGLINE,
            style = MikaType.caption,
            color = colors.ink2,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        // 版本行：版本号，beta 构建时加「Beta」胶囊徽标，末尾为构建标识。
        Row(
            modifier = Modifier.padding(top = 10.dp).testTag("about-version"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = AboutCopy.version(versionName),
                style = MikaType.hint,
                color = colors.ink3,
            )
            // The badge sits between the version and the build label, and only when beta is true.
            if (beta) {
                Text(
                    text = "Beta",
                    style = MikaType.hint,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.accent,
                    modifier = Modifier
                        .background(colors.accentSoft, RoundedCornerShape(7.dp))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                )
            }
            // The build label is always shown, after the optional badge and prefixed with "· ".
            Text(
                text = "· " + AboutCopy.buildLabel(build),
                style = MikaType.hint,
                color = colors.ink3,
            )
        }
    }
}

/** 检查/更新行右侧：检查中显示旋转点，否则按需显示红点与文字。 */
@Composable
public fun TrailingValue(v: AboutCopy.CheckValue) {
    if (v.spinner) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp).testTag("update-spinner"),
            strokeWidth = 2.dp,
            color = MikaTheme.colors.accent,
        )
        // Return early so the spinner replaces both the dot and the text while checking.
        return
    }
    if (v.dot) UpdateDot()
    // No text means only the dot (if set) is shown. highlight switches the text to the link tone.
    v.text?.let { RowValue(it, if (v.highlight) ValueTone.Link else ValueTone.Plain) }
}

/** 「有新版」小红点。 */
@Composable
public fun UpdateDot(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(8.dp)
            .background(MikaTheme.colors.bad, CircleShape)
            .testTag("update-dot"),
    )
}

/** 外链标记。 */
@Composable
private fun ExternalMark() {
    Icon(
        MikaIcons.external,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = MikaTheme.colors.ink3,
    )
}

// ─────────────────────────────────────────────
// 弹出式抽屉：统一用 M3 ModalBottomSheet，共用 [AboutSheetFrame]。
// ─────────────────────────────────────────────

/** 通用抽屉外框：标题、可选副标题，内容超一屏可滚动，避开导航栏。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AboutSheetFrame(
    title: String,
    sub: String?,
    tag: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MikaTheme.colors
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface,
    ) {
        // verticalScroll comes before the padding modifiers, so the navigation-bar inset and the
        // bottom padding scroll with the content. Long content can then scroll clear of the bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .testTag(tag),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MikaType.title, color = colors.ink)
            if (sub != null) {
                Text(sub, style = MikaType.caption, color = colors.ink3, modifier = Modifier.padding(top = 2.dp))
            }
            content()
        }
    }
}

/** Markdown 正文盒（[MarkdownText]）：最高 280dp，超出可滚动。 */
@Composable
private fun NotesBox(notes: String) {
    val colors = MikaTheme.colors
    // heightIn comes before verticalScroll, so the box is capped at 280dp and longer notes scroll
    // inside it. The inner 12dp padding comes after the scroll and moves with the text.
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .background(colors.fill, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        MarkdownText(notes, style = MikaType.caption.copy(color = colors.ink2))
    }
}

// 更新 — 版本/日期 + 说明（有则显示）；有 APK 时内联下载，否则「前往下载」打开发布页。
@Composable
private fun UpdateSheet(
    r: ReleaseInfo,
    current: String,
    beta: Boolean,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The subtitle is built from the installed version, the beta flag and the release date, which
    // may be null.
    AboutSheetFrame(AboutCopy.updateTitle(r.version), AboutCopy.updateSub(current, beta, r.date), "update-sheet", onDismiss) {
        // Blank notes (empty or whitespace only) show no box at all.
        if (r.notes.isNotBlank()) NotesBox(r.notes)
        // With an APK URL the download is handled inline. Without one, the button opens r.pageUrl
        // instead.
        if (r.apkUrl != null) {
            UpdateDownloadControls(r)
        } else {
            // Keyed on onOpenUrl and r, so the click lambda is rebuilt whenever either changes.
            val onDownload = remember(onOpenUrl, r) { { onOpenUrl(r.pageUrl) } }
            MikaButton(AboutCopy.UPDATE_DOWNLOAD, onDownload, Modifier.fillMaxWidth().padding(top = 14.dp))
        }
        Text(
            AboutCopy.UPDATE_LATER,
            style = MikaType.caption,
            color = MikaTheme.colors.ink3,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onDismiss)
                .padding(vertical = 10.dp),
        )
    }
}

// 更新日志 — 仅最新 1 条；「查看全部」打开发布列表。
@Composable
private fun ChangelogSheet(
    latest: ReleaseInfo?,
    onOpenAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MikaTheme.colors
    AboutSheetFrame(AboutCopy.CHANGELOG, null, "changelog-sheet", onDismiss) {
        // With no known release, a placeholder line is shown. The "view all" button below is shown
        // in either case.
        if (latest == null) {
            Text(AboutCopy.CHANGELOG_EMPTY, style = MikaType.caption, color = colors.ink3, modifier = Modifier.padding(top = 10.dp))
        } else {
            val date = latest.date
            // Without a date the " · " separator is omitted as well. For example, a header reads
            // "version · date" when a date exists and just "version" when it does not.
            val meta = if (date == null) "" else " · $date"
            Text(
                latest.version + meta,
                style = MikaType.label,
                color = colors.ink,
                modifier = Modifier.padding(top = 10.dp),
            )
            if (latest.notes.isNotBlank()) NotesBox(latest.notes)
        }
        MikaButton(AboutCopy.CHANGELOG_ALL, onOpenAll, Modifier.fillMaxWidth().padding(top = 14.dp), kind = ButtonKind.Tonal)
    }
}

// 反馈 — 两个选项行：填写反馈(GitHub) / 查看诊断信息。
@Composable
private fun FeedbackSheet(
    onGitHub: () -> Unit,
    onDiagnostics: () -> Unit,
    onDismiss: () -> Unit,
) {
    AboutSheetFrame(AboutCopy.FEEDBACK, AboutCopy.FEEDBACK_SHEET_SUB, "feedback-sheet", onDismiss) {
        Column(modifier = Modifier.padding(top = 6.dp)) {
            // Only the first option passes first = true.
            FeedbackOption(MikaIcons.code, AboutCopy.FEEDBACK_GITHUB, AboutCopy.FEEDBACK_GITHUB_SUB, true, onGitHub)
            FeedbackOption(MikaIcons.copy, AboutCopy.DIAGNOSTICS, AboutCopy.DIAGNOSTICS_SUB, false, onDiagnostics)
        }
    }
}

@Composable
private fun FeedbackOption(
    icon: ImageVector,
    title: String,
    sub: String,
    first: Boolean,
    onClick: () -> Unit,
) {
    // The wrapping Box gives every option the same test tag, so tests can find them as a group.
    Box(Modifier.testTag("feedback-option")) {
        ListRow(icon = icon, title = title, subtitle = sub, first = first, onClick = onClick)
    }
}

// 诊断信息 — 脱敏后的报告正文；「复制」放进剪贴板，随反馈附上。
@Composable
private fun DiagnosticsSheet(
    diagnostics: () -> String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Collected once per opening of the sheet.
    val report = remember(diagnostics) { diagnostics() }
    AboutSheetFrame(AboutCopy.DIAGNOSTICS, AboutCopy.DIAGNOSTICS_SUB, "diagnostics-sheet", onDismiss) {
        CommandText(report, Modifier.padding(top = 10.dp))
        MikaButton(
            stringResource(R.string.chat_copy),
            {
                context.getSystemService(android.content.ClipboardManager::class.java)
                    ?.setPrimaryClip(android.content.ClipData.newPlainText("diagnostics", report))
                Toast.makeText(context, context.getString(R.string.chat_copied), Toast.LENGTH_SHORT).show()
            },
            Modifier.fillMaxWidth().padding(top = 14.dp),
            kind = ButtonKind.Tonal,
        )
    }
}
