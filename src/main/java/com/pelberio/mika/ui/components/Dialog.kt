/*
 * Themed dialog helpers built on Material 3 `AlertDialog`. `MikaDialog` wraps the optional title
 * and text slots so each gets its own content colour and text style. It lays out an optional
 * dismiss action and a confirm action as equal-width rounded pills in one row, all inside
 * `AlertDialog`'s confirm slot. `DialogAction` draws each pill. `MikaNoticeDialog` fills
 * `MikaDialog` with a markdown message and a single button that reports the same dismissal as
 * closing the dialog from outside.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelberio.mika.R
import com.pelberio.mika.ui.MarkdownText
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * 基于 M3 `AlertDialog` 的弹窗, 底色 / 文字色取自 `MikaTheme.colors`, 圆角 26dp, 无 tonal elevation.
 * 标题 slot 用 `MikaType.title` 20sp / 行高 26sp, 正文 slot 用 `MikaType.body` 14.5sp / 行高 23sp.
 * 按钮区为一行等宽的 [DialogAction]: 可选的 dismiss 在左, confirm 在右.
 */
@Composable
fun MikaDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    // Read once and shared by both slot wrappers, the action pills and the container colours.
    val c = MikaTheme.colors

    // title / text slot 各自提供 contentColor + TextStyle.
    val titleSlot: (@Composable () -> Unit)? = title?.let { slot ->
        {
            // This provider sits inside the slot, closer to the content than anything
            // `AlertDialog` supplies around it, so these colour and style values win. Because it
            // is built with `let`, a null title stays null and `AlertDialog` omits the title area.
            CompositionLocalProvider(
                LocalContentColor provides c.ink,
                LocalTextStyle provides MikaType.title.copy(fontSize = 20.sp, lineHeight = 26.sp),
            ) {
                slot()
            }
        }
    }
    // Same wrapping for the body: `ink2` colour with the body style at 14.5sp / 23sp, and null
    // when no text is given.
    val textSlot: (@Composable () -> Unit)? = text?.let { slot ->
        {
            CompositionLocalProvider(
                LocalContentColor provides c.ink2,
                LocalTextStyle provides MikaType.body.copy(fontSize = 14.5.sp, lineHeight = 23.sp),
            ) {
                slot()
            }
        }
    }

    // `AlertDialog`'s own dismiss slot is left unset. Both actions go into this Row, so their
    // order and widths come only from the Row.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With a dismiss action, two `weight(1f)` children share the width left after the
                // 10dp gap. For example, a 280dp row gives each pill 135dp.
                dismissButton?.let { slot ->
                    DialogAction(
                        modifier = Modifier.weight(1f),
                        background = c.fill,
                    ) {
                        slot()
                    }
                }
                // The confirm pill is always emitted; without a dismiss action it spans the full
                // row width.
                DialogAction(
                    modifier = Modifier.weight(1f),
                    background = c.accentSoft,
                ) {
                    confirmButton()
                }
            }
        },
        modifier = modifier,
        title = titleSlot,
        text = textSlot,
        shape = RoundedCornerShape(26.dp),
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.ink2,
        tonalElevation = 0.dp,
        properties = properties,
    )
}

@Composable
private fun DialogAction(
    modifier: Modifier,
    background: Color,
    content: @Composable () -> Unit,
) {
    // The background is painted with this shape, and the clip then keeps content such as a
    // button's ripple inside the same rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // `heightIn` guarantees at least 44dp of height, and the centred alignment keeps a shorter
    // button in the middle of the pill.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(background, shape)
            .clip(shape),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * 信息通知弹窗: 可选标题 + markdown 正文 + 单个确认按钮, 基于 [MikaDialog].
 *
 * @param confirmText 收尾按钮文案; 默认 [R.string.ok_got_it].
 * @param title       标题; null 时整个 title 行不渲染.
 */
@Composable
@Suppress("FunctionNaming")
fun MikaNoticeDialog(
    message: String,
    onDismiss: () -> Unit,
    title: String? = null,
    confirmText: String = stringResource(R.string.ok_got_it),
) {
    // The confirm button and outside dismissal both call `onDismiss`. A null title maps to a null
    // slot, so no title row is drawn.
    MikaDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = {
            MarkdownText(
                markdown = message,
                style = MikaType.body.copy(color = MikaTheme.colors.ink2),
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(confirmText) }
        },
    )
}
