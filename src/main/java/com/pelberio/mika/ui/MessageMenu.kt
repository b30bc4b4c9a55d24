/*
 * Gives chat messages a long-press action menu and renders quoted messages. MessageArea either
 * wraps a bubble in a plain SelectionContainer or records the bubble's window rectangle and, on
 * long press or the accessibility long-click action, hands a MessageTarget to the MessageMenuHost
 * from LocalMessageMenu. MessageMenu turns that target and the supplied callbacks into entries for
 * LongPressMenu, while behindMenu blurs and hides whatever sits behind an open menu. copyMessage
 * is a clipboard helper, and QuoteChip and SentQuote draw a quote before and after sending,
 * sharing one screen-reader sentence.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** 当前内容使用的 [MessageMenuHost]；为 null 时消息只能直接选择文本。 */
val LocalMessageMenu = compositionLocalOf<MessageMenuHost?> { null }

@Composable
fun MessageArea(
    key: String,
    from: QuoteMessage.From,
    text: String,
    selectTag: String,
    modifier: Modifier = Modifier,
    /** 菜单打开时随 [MessageTarget] 交给长按菜单显示的消息内容。 */
    lifted: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // A null host means no screen provided LocalMessageMenu, so the fallback branch below is
    // taken.
    val menu = LocalMessageMenu.current

    // Plain selection is used in three cases: there is no host, the host's selecting value equals
    // this key, or the text is empty or only whitespace. The early return skips all gesture
    // wiring.
    if (menu == null || menu.selecting == key || text.isBlank()) {
        SelectionContainer(modifier = modifier.testTag(selectTag)) { content() }
        return
    }
    val haptic = LocalHapticFeedback.current
    // This label names the accessibility long-click action, so a screen-reader long press opens
    // the same menu.
    val long = stringResource(R.string.chat_message_actions)
    // 气泡在窗口里的矩形，打开菜单时交给 MessageTarget 用来定位
    var bounds by remember { mutableStateOf(Rect.Zero) }
    // 手势只启动一次，借 rememberUpdatedState 总是调用最新的打开逻辑
    val open by rememberUpdatedState(
        remember(menu, key, from, text, lifted) {
            { menu.open(MessageTarget(key, from, text, bounds, lifted)) }
        }
    )
    // onGloballyPositioned comes before the caller's modifier, so the recorded rect covers the
    // whole area, including any padding the caller adds. The open lambda reads bounds through the
    // state delegate when it runs, so it gets the latest rect even though bounds is not a remember
    // key.
    Box(
        modifier = Modifier
            .onGloballyPositioned { bounds = Rect(it.positionInWindow(), it.size.toSize()) }
            .then(modifier)
            .pointerInput(Unit) {
                // Only long press is handled here. Haptic feedback fires before the menu opens.
                detectTapGestures(onLongPress = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    open()
                })
            }
            .semantics { onLongClick(label = long) { open(); true } }
            .testTag("message-$key"),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

// ── 长按菜单 ──

/** 消息的长按菜单：复制、引用、选择文本，另有按需出现的分支、重试分支、编辑与撤回。 */
@Composable
fun MessageMenu(
    target: MessageTarget,
    progress: () -> Float,
    onCopy: () -> Unit,
    onQuote: () -> Unit,
    onSelect: () -> Unit,
    onDismiss: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onWithdraw: (() -> Unit)? = null,
    onBranch: (() -> Unit)? = null,
    onBranchRetry: (() -> Unit)? = null,
) {
    // This is the rect captured by MessageArea, and LongPressMenu uses it to place the menu.
    val bounds = target.bounds
    val label = stringResource(R.string.chat_message_actions)
    // Copy, quote and select are always the first three entries, in that order. Branch, retry
    // branch, edit and withdraw follow in that order, each only when its callback is non-null. For
    // example, passing only onEdit gives four entries: copy, quote, select, edit.
    val entries = buildList {
        add(MenuEntry(stringResource(R.string.chat_copy), MikaIcons.copy, "message-menu-copy", onClick = onCopy))
        add(MenuEntry(stringResource(R.string.chat_quote), MikaIcons.quote, "message-menu-quote", onClick = onQuote))
        add(
            MenuEntry(
                stringResource(R.string.chat_select_text), MikaIcons.selectText, "message-menu-select",
                onClick = onSelect,
            )
        )
        // The branch and retry-branch entries share the route icon and differ only by label and
        // test tag.
        onBranch?.let {
            add(MenuEntry(stringResource(R.string.chat_branch), MikaIcons.route, "message-menu-branch", onClick = it))
        }
        onBranchRetry?.let {
            add(
                MenuEntry(
                    stringResource(R.string.chat_branch_retry), MikaIcons.route, "message-menu-branch-retry",
                    onClick = it,
                )
            )
        }
        onEdit?.let {
            add(
                MenuEntry(
                    stringResource(R.string.chat_edit_message), MikaIcons.edit, "message-menu-edit",
                    onClick = it,
                )
            )
        }
        onWithdraw?.let {
            add(
                MenuEntry(
                    stringResource(R.string.chat_withdraw_message), MikaIcons.close, "message-menu-withdraw",
                    onClick = it,
                )
            )
        }
    }
    // The boolean argument is true only when the message came from QuoteMessage.From.You. The
    // lifted content from the target is passed through unchanged.
    LongPressMenu(
        bounds,
        progress,
        label,
        "message-menu",
        entries,
        onDismiss,
        target.from == QuoteMessage.From.You,
        target.lifted,
    )
}

/**
 * 菜单打开时处理背后的内容：支持玻璃模糊时按 [menuBlur] 乘以 [progress] 的半径模糊，
 * 并对读屏隐藏这部分内容。[open] 为 false 时原样返回。
 */
fun Modifier.behindMenu(open: Boolean, progress: () -> Float): Modifier {
    // A closed menu adds no layer and no semantics changes.
    if (!open) return this
    return this
        .then(if (glassBlurSupported) Modifier.graphicsLayer {
            // progress() is read inside the layer block, so the radius follows the animation
            // without recomposition. For example, if menuBlur resolved to 24px, a progress of 0.5
            // gives 12px, and 0.01 gives 0.24px, which falls under the 0.5 cutoff and clears the
            // effect.
            val radius = menuBlur.toPx() * progress()
            // 半径低到模糊看不出来时直接关掉，不留一个带着效果的图层空转
            renderEffect = if (radius < 0.5f) null
            else BlurEffect(radius, radius, TileMode.Clamp)
        } else Modifier)
        // 菜单打开时背后的内容对读屏隐藏
        .clearAndSetSemantics { }
}

/**
 * If the clipboard service is unavailable, the ?. skips the copy, but the copied toast is still
 * shown. The clip is tagged with a fixed label string.
 */
fun copyMessage(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("xingling", text))
    Toast.makeText(context, context.getString(R.string.chat_copied), Toast.LENGTH_SHORT).show()
}

// ── 引用 ──

private val QuoteShape = RoundedCornerShape(12.dp)

/** 喂给读屏的整句话，发送框上方的条子和消息里的引用都用它 */
@Composable
private fun quoteDescription(quote: QuoteMessage.Quote): String = stringResource(
    if (quote.from == QuoteMessage.From.Mika) R.string.chat_quoting_mika
    else R.string.chat_quoting_you,
    quote.text,
)

/** 「正在引用」的条子：引用内容最多两行，放不下就截断，可点叉移除。 */
@Composable
fun QuoteChip(quote: QuoteMessage.Quote, onRemove: () -> Unit, modifier: Modifier = Modifier) {
    // The theme colors supply the surface, the accent bar and the text tones.
    val colors = MikaTheme.colors
    val remove = stringResource(R.string.chat_quote_remove)
    // The full sentence is built here so the truncated Text below can expose it as its
    // description.
    val said = quoteDescription(quote)
    // The end padding is zero so the 40dp remove button reaches the chip's right edge.
    Row(
        modifier
            .fillMaxWidth()
            .testTag("quote-chip")
            .cardSurface(colors, QuoteShape)
            .padding(start = 12.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The accent bar marks the chip as a quote.
        Box(
            Modifier
                .width(3.dp)
                .height(30.dp)
                .background(colors.accent, CircleShape),
        )
        // 读屏读完整的引用描述，而不是截断后的文本
        Text(
            text = quote.text,
            style = MikaType.caption,
            color = colors.ink2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
                .semantics { contentDescription = said },
        )
        // 移除引用的按钮
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = remove,
                    onClick = onRemove,
                )
                .semantics { contentDescription = remove }
                .testTag("quote-remove"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the enclosing 40dp box already carries the
            // remove label and button role. The box gives a larger touch target than the 14dp
            // glyph.
            Icon(
                MikaIcons.close,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.ink3,
            )
        }
    }
}

/** 发出去的消息上显示被引用的那句，宽度不超过 [maxWidth]，过长就截断。 */
@Composable
fun SentQuote(quote: QuoteMessage.Quote, maxWidth: Dp) {
    // Same theme source as QuoteChip, but the bar and background use muted ink tones instead of
    // the accent.
    val colors = MikaTheme.colors
    // Any From other than Mika falls to the "quoting you" string, with the quote text as its
    // format argument.
    val said = quoteDescription(quote)
    // mergeDescendants groups the bar and text into one screen-reader node labeled with the full
    // sentence. The faint background is drawn before the inner padding, so it fills the padded
    // area.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .widthIn(max = maxWidth)
            .background(colors.ink.copy(alpha = 0.05f), QuoteShape)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = said }
            .testTag("sent-quote"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This bar is narrower and shorter than the chip's, at 2 by 16dp against 3 by 30dp.
        Box(
            Modifier
                .width(2.dp)
                .height(16.dp)
                .background(colors.ink3, CircleShape),
        )
        // The Text has no weight, so the row shrinks to short quotes. Long ones stop at maxWidth
        // and are cut after two lines.
        Text(
            text = quote.text,
            style = MikaType.caption,
            color = colors.ink2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
