package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// Cancel hint shown while a voice press is held; its colors and label follow the arming state.

@Composable
private fun CancelHint(
    armed: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = MikaTheme.colors
    val pillShape = RoundedCornerShape(16.dp)
    val background =
        if (armed) {
            c.bad
        } else {
            c.surface
        }
    // Icon and text share one foreground color, so both switch together whenever armed flips.
    val foreground =
        if (armed) {
            c.onAccent
        } else {
            c.ink2
        }
    // Order matters: shadow and background share the pill shape, and padding follows the
    // background so the fill covers the padded area. The test tag lets UI tests find the hint.
    Row(
        modifier =
            modifier
                .floatShadow(c, pillShape)
                .background(color = background, shape = pillShape)
                .padding(horizontal = 14.dp, vertical = 7.dp)
                .testTag("voice-cancel-hint"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the text beside it already gives the label.
        Icon(
            imageVector = MikaIcons.up,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = foreground,
        )
        Text(
            text =
                stringResource(
                    if (armed) {
                        R.string.voice_release_cancel
                    } else {
                        R.string.voice_slide_cancel
                    },
                ),
            color = foreground,
            style = HintText,
        )
    }
}
