package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.GlassBar
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.HoldToTalk

private val HeadText = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
private val ChipText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)
private val TimeText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
private val ListenText = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
private val FootText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)

/**
 * 录音卡：标题、引擎标签与计时一行，下面是听到的文字和底部提示；
 * 取消待命时加红框，文字划掉并变淡。
 */
@Composable
private fun ListenCard(
    listening: HoldToTalk.State.Listening,
    title: String,
    engine: String,
    backdrop: GlassBackdrop,
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(22.dp)
    // When cancel is not armed this is the bare Modifier, so then() below adds nothing and no
    // border is drawn.
    val armedFrame =
        if (listening.cancelArmed) {
            Modifier.border(1.5.dp, c.bad, shape)
        } else {
            Modifier
        }
    GlassBar(
        Modifier
            .fillMaxWidth()
            .testTag("voice-listen")
            .then(armedFrame),
        backdrop,
        shape,
    ) {
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RecDot(armed = listening.cancelArmed)
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = c.ink2,
                    style = HeadText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty engine name drops the chip entirely rather than drawing an empty pill.
                if (engine.isNotEmpty()) {
                    Text(
                        engine,
                        style = ChipText,
                        color = c.ink2,
                        maxLines = 1,
                        modifier =
                            Modifier
                                .background(c.fill, RoundedCornerShape(7.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // The title and this spacer both weigh 1f, so they split the leftover width
                // evenly. The engine chip sits between them and the clock is pushed to the right
                // end.
                Spacer(Modifier.weight(1f))
                Text(ChatCopy.clock(listening.elapsedMs), style = TimeText, color = c.ink3)
            }
            val words =
                buildAnnotatedString {
                    // The placeholder shows only when both stable and tail are empty. Once either
                    // has text, the recognized words replace it.
                    if (listening.stable.isEmpty() && listening.tail.isEmpty()) {
                        withStyle(SpanStyle(color = c.ink3)) {
                            val say =
                                if (listening.live) R.string.voice_say_now else R.string.voice_recording
                            // Calling stringResource here works because buildAnnotatedString is
                            // inline, so this lambda still runs in the composable context.
                            append(stringResource(say))
                        }
                    } else {
                        // 定了的词深字，流动的浅灰。
                        withStyle(SpanStyle(color = c.ink)) { append(listening.stable) }
                        withStyle(SpanStyle(color = c.ink2)) { append(listening.tail) }
                    }
                }
            Text(
                words,
                style =
                    if (listening.cancelArmed) {
                        // While cancel is armed, the words are struck through here and dimmed to
                        // 40% below, matching the red frame.
                        ListenText.copy(textDecoration = TextDecoration.LineThrough)
                    } else {
                        ListenText
                    },
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .heightIn(min = 54.dp)
                        .alpha(if (listening.cancelArmed) 0.4f else 1f),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    stringResource(if (listening.live) R.string.voice_foot_live else R.string.voice_foot_convert),
                    style = FootText,
                    color = c.ink3,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null countdown shows no text at all; the footer hint keeps the full width
                // through its weight.
                VoiceCopy.countdown(listening.elapsedMs)?.let { cd ->
                    Text(cd, style = FootText, color = c.warn)
                }
            }
        }
    }
}
