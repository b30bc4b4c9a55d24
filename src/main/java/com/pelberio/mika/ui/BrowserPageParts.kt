/*
 * Builds the in-app browser's chrome in Compose: a top address bar with a progress strip, a bottom
 * navigation toolbar, a login banner and a "more" bottom sheet. Each composable only renders the
 * BrowserPage, SiteFace and flags it is given and forwards taps to caller-supplied lambdas; none
 * of them changes page state itself. SiteTile draws a site's icon through rememberSiteIcon, which
 * shares SiteIcons.cache across all tiles and decodes off the main thread on a cache miss.
 * BrowserPageBar keeps a local editing flag that swaps the read-only AddressPill for
 * AddressEditor, and every sheet row dismisses the sheet before running its action.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.browser.AddressInput
import com.pelberio.mika.browser.BrowserPage
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── 地址栏 / 底栏 / 登录横幅 ──
internal val MiniShape = RoundedCornerShape(8.dp)
/**
 * Bold initial letter sized for the 28dp MiniShape tile in the sheet header.
 */
internal val InitialSmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
/**
 * Small semibold label style used for the desktop-mode tag inside the address pill.
 */
private val TagText = androidx.compose.ui.text.TextStyle(
    fontSize = 11.sp,
    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    lineHeight = 15.sp,
)
/**
 * These are getters, so tr runs on every read and the text is whatever tr returns at that moment,
 * not a value fixed when the file's properties are first initialised.
 */
internal val BROWSER_DESKTOP_TAG: String get() = tr(R.string.browser_desktop)
internal val BROWSER_LOGIN_DONE: String get() = tr(R.string.browser_login_done)

/** 站点图标瓦。没有图标时回退到首字 + 主色。 */
@Composable
internal fun SiteTile(face: SiteFace, size: Dp, shape: Shape, initialStyle: TextStyle) {
    val c = MikaTheme.colors
    // On a cache miss this is null for the first frames, so the tile shows the initial-letter
    // fallback until decoding finishes and recomposition swaps in the icon.
    val bitmap = rememberSiteIcon(face)
    if (bitmap != null) {
        // The icon sits on white with a thin edge border and is drawn at 62% of the tile, so a
        // 28dp tile holds an image about 17.4dp wide with even margins.
        Box(
            Modifier
                .size(size)
                .background(Color.White, shape)
                .border(0.5.dp, c.edge, shape)
                .clip(shape),
            contentAlignment = Alignment.Center,
        ) { Image(bitmap, null, Modifier.size(size * 0.62f)) }
    } else {
        // Fallback tile: no image, so the face's own color fills the shape and its initial is
        // drawn in white on a single line.
        Box(
            Modifier
                .size(size)
                .background(Color(face.color), shape),
            contentAlignment = Alignment.Center,
        ) { Text(face.initial, color = Color.White, maxLines = 1, style = initialStyle) }
    }
}

/** 站点图标：首屏先画缓存里的（可能是 null），磁盘读放 IO，不在主线程 decode。 */
@Composable
private fun rememberSiteIcon(face: SiteFace): ImageBitmap? {
    val file = face.icon
    val key = file?.let { "${it.path}@${face.iconAtMs}" }  // 路径 + 图标时间戳，图标更新即换 key
    // Synchronous lookup during composition, so an icon already in the cache appears on the very
    // first frame with no flicker.
    val cached = key?.let { SiteIcons.cache[it] }
    // produceState remembers its state without keys, so when key changes the old bitmap would
    // survive the restart; the effect therefore resets it first.
    val bitmap by produceState(cached, key) {
        // Clears any bitmap left over from a previous key, so a new site never briefly shows the
        // old site's icon.
        value = cached
        // Decodes only when there is a file and nothing was cached; with no icon file the result
        // simply stays null and the initial-letter tile is used.
        if (file != null && key != null && value == null) {
            // Only a non-null decode result is stored, so a failed decode leaves no cache entry
            // and is attempted again the next time this effect starts for that key.
            value = withContext(Dispatchers.IO) { decodeSiteIcon(file) }
                ?.also { SiteIcons.cache[key] = it }
        }
    }
    return bitmap
}

/** BrowserPage 的地址栏。编辑态 = 可改 URL + 取消。 */
@Composable
internal fun BrowserPageBar(
    page: BrowserPage,
    face: SiteFace?,
    onClose: () -> Unit,
    onSubmit: (String) -> Unit,
    onReload: () -> Unit,
    onStop: () -> Unit,
) {
    val c = MikaTheme.colors
    val focus = LocalFocusManager.current
    // Local to this bar: the caller never sees editing mode, it only receives onSubmit with the
    // typed text.
    var editing by remember { mutableStateOf(false) }

    // Pads by the status bar inset so the bar is drawn below the system status area.
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.bg)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MikaSize.topBar)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Editing mode replaces close, pill and reload/stop with the editor and a Cancel
            // action.
            if (editing) {
                // On Go the editor is removed, focus is cleared so the keyboard hides, and only
                // then is the raw text handed to onSubmit; any parsing of the text is left to the
                // caller.
                AddressEditor(
                    url = page.url,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    onGo = {
                        editing = false
                        focus.clearFocus()
                        onSubmit(it)
                    },
                )
                // Cancel leaves editing without submitting; the editor leaves composition and its
                // text is dropped, so the next edit starts again from page.url.
                Text(
                    tr(R.string.cancel),
                    color = c.accent,
                    style = MikaType.body,
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(role = Role.Button) { editing = false; focus.clearFocus() }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            } else {
                BarIconButton(MikaIcons.close, tr(R.string.browser_close_page), onClose)
                AddressPill(page, face, Modifier.weight(1f), onClick = { editing = true })
                // The trailing button follows page.loading: stop while a load is running, refresh
                // otherwise.
                if (page.loading) {
                    BarIconButton(MikaIcons.stop, tr(R.string.chat_stop), onClick = onStop)
                } else {
                    BarIconButton(MikaIcons.refresh, tr(R.string.refresh), onClick = onReload)
                }
            }
        }

        // 加载进度条：不加载时也占 2dp 高度。
        Box(Modifier.fillMaxWidth().height(2.dp), contentAlignment = Alignment.TopStart) {
            // Progress is clamped to 5..100 so a just-started load is still visible: progress 0
            // fills 5% of the width, 60 fills 60%, and any value above 100 fills the full width.
            if (page.loading) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(page.progress.coerceIn(5, 100) / 100f)
                        .background(c.accent)
                        .testTag("browser-progress"),
                )
            }
        }
    }
}

/** 药丸地址栏：搜索页显示搜词，否则显示站名或 URL；https 页显示🔒。 */
@Composable
private fun AddressPill(
    page: BrowserPage,
    face: SiteFace?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    // 搜索页：药丸直接显示搜词，不走 face。
    val query = AddressInput.searchQuery(page.url)
    // Priority is query, then site name, then raw URL; for example, with no query and a null face
    // the full URL is shown and ellipsized.
    val shown = query ?: face?.name ?: page.url
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(MikaShapes.pill)
            .background(c.fill)
            .clickable(role = Role.Button, onClickLabel = tr(R.string.browser_edit_url), onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("browser-address-pill"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // The search icon takes precedence even on an https search page; plain http pages get no
        // leading icon at all.
        if (query != null) {
            Icon(MikaIcons.search, null, modifier = Modifier.size(14.dp), tint = c.ink3)
        } else if (page.url.startsWith("https://")) {
            Icon(MikaIcons.lock, tr(R.string.browser_secure), modifier = Modifier.size(14.dp), tint = c.ink3)
        }
        Text(
            text = shown,
            color = c.ink,
            style = MikaType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Desktop-mode pages get a small warning-coloured tag after the title.
        if (page.desktop) {
            Text(
                BROWSER_DESKTOP_TAG,
                color = c.warn,
                style = TagText,
                maxLines = 1,
                modifier = Modifier
                    .background(c.warnSoft, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
    }
}

/** 地址编辑态：整段 URL 预选中，打开即聚焦，键盘 Go 提交。 */
@Composable
private fun AddressEditor(url: String, modifier: Modifier, onGo: (String) -> Unit) {
    val c = MikaTheme.colors
    val focus = remember { FocusRequester() }
    // The whole URL starts selected, so the first keystroke replaces it; the state is remembered
    // without a key, so a url change while editing does not overwrite what the user has typed.
    var text by remember { mutableStateOf(TextFieldValue(url, TextRange(0, url.length))) }
    // Runs once when the editor enters composition; effects run after the composition that
    // attaches focusRequester, so the request reaches the field and opens the keyboard.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Row(
        modifier = modifier
            .height(40.dp)
            .background(c.surface, MikaShapes.pill)
            .border(1.5.dp, c.accent, MikaShapes.pill)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The lock icon here is decorative and shown whatever the URL's scheme.
        Icon(MikaIcons.lock, null, modifier = Modifier.size(14.dp), tint = c.ink3)
        // Uri keyboard with autocorrect off keeps URLs from being altered by suggestions; the Go
        // action submits the text exactly as typed, untrimmed.
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            textStyle = MikaType.body.copy(color = c.ink, fontSize = 14.5.sp),
            cursorBrush = SolidColor(c.accent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onGo = { onGo(text.text) }),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focus)
                .testTag("browser-address"),
        )
    }
}

/** 底部常驻的工具栏。左 / 右 / 主页 / 分享 / 更多。 */
@Composable
internal fun BrowserToolbar(
    page: BrowserPage,
    onBackPage: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    // Pads by the navigation bar inset so the buttons stay above the system navigation area.
    val c = MikaTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.bg)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Hairline separator between the page content and the toolbar.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hair))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back and forward are disabled whenever the page reports no history in that
            // direction; home, share and more are always enabled.
            BarIconButton(MikaIcons.back, tr(R.string.back), onClick = onBackPage, enabled = page.canBack)
            BarIconButton(MikaIcons.forward, tr(R.string.browser_forward), onClick = onForward, enabled = page.canForward)
            BarIconButton(MikaIcons.home, tr(R.string.browser_home), onClick = onHome)
            BarIconButton(MikaIcons.share, tr(R.string.share), onClick = onShare)
            BarIconButton(MikaIcons.more, tr(R.string.more), onClick = onMore)
        }
    }
}

/**
 * 站内登录横幅：加粗标题 + 说明，右侧「完成」按钮。配色 = accentSoft。
 */
@Composable
internal fun LoginBanner(desktop: Boolean, onDone: () -> Unit) {
    val c = MikaTheme.colors
    // The lead line is a bold title immediately followed by a subtitle, both in one Text so they
    // wrap together.
    val lead = buildAnnotatedString {
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(tr(R.string.browser_login_for_mika)) }
        // The subtitle string takes the current mode name as an argument, so the banner names
        // desktop or mobile according to the desktop flag.
        append(tr(R.string.browser_login_for_mika_sub, if (desktop) tr(R.string.browser_desktop) else tr(R.string.browser_mobile)))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp)
            .background(c.accentSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("browser-login-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(lead, color = c.ink, style = MikaType.caption, modifier = Modifier.weight(1f))
        MikaButton(
            BROWSER_LOGIN_DONE,
            onClick = onDone,
            size = ButtonSize.Small,
        )
    }
}

// ── 「更多」面板 ──

/**
 * 「更多」底部抽屉：站名头 + 刷新 / 复制链接 / 默认浏览器打开 / 收藏 / 桌面版开关。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BrowserMoreSheet(
    face: SiteFace?,
    host: String?,
    favorite: Boolean,
    desktop: Boolean,
    onDismiss: () -> Unit,
    onReload: () -> Unit,
    onCopy: () -> Unit,
    onOpenOutside: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleDesktop: () -> Unit,
) {
    val c = MikaTheme.colors
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = c.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("browser-more"),
        ) {
            // 头：站名 + host（两者都有时才显示）
            if (face != null && host != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Same SiteTile as elsewhere, shrunk to 28dp with the small corner shape and
                    // initial style declared at the top of this file.
                    SiteTile(face, 28.dp, MiniShape, InitialSmall)
                    Column(Modifier.weight(1f)) {
                        Text(face.name, color = c.ink, style = MikaType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,)
                        Text(host, color = c.ink3, style = MikaType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,)
                    }
                }
            }
            // Every row calls onDismiss before its action, so the sheet is already closing when
            // the action runs.
            ListRow(MikaIcons.refresh, tr(R.string.refresh), null, true, onClick = { onDismiss(); onReload() })
            ListRow(MikaIcons.copy, tr(R.string.browser_copy_link), onClick = { onDismiss(); onCopy() })
            ListRow(MikaIcons.external, tr(R.string.browser_open_outside), onClick = { onDismiss(); onOpenOutside() })
            // Favourite and desktop toggles need a host, so on pages without one only refresh,
            // copy and open-outside are shown.
            if (host != null) {
                ListRow(
                    MikaIcons.star,
                    if (favorite) tr(R.string.browser_unfavorite) else tr(R.string.browser_favorite),
                    onClick = { onDismiss(); onToggleFavorite() },
                )
                // Icon, label and subtitle describe the mode the tap switches to: in desktop mode
                // the row shows the phone icon and offers the mobile version.
                ListRow(
                    if (desktop) MikaIcons.phone else MikaIcons.desktop,
                    if (desktop) tr(R.string.browser_to_mobile) else tr(R.string.browser_to_desktop),
                    subtitle = if (desktop) tr(R.string.browser_keep_mobile) else tr(R.string.browser_keep_desktop),
                    onClick = { onDismiss(); onToggleDesktop() },
                )
            }
            // Small bottom gap after the last row, below the navigation-bar padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}
