package com.pelberio.mika.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Stable private val SheetBody = TextStyle(fontSize = 13.5.sp, lineHeight = 20.sp)

/** 權限 / 錯誤 bottom sheet. */
@Composable
fun VoiceSheetHost(vh: VoiceHold, onPickSpeech: () -> Unit) {
    // A null sheet composes nothing. Every dismiss path sets vh.sheet to null, and that removes
    // the sheet.
    val sheet = vh.sheet ?: return
    val c = MikaTheme.colors
    val context = LocalContext.current
    // These vals are assigned once in each when branch. A new VoiceSheet variant will not compile
    // until it gets a branch here.
    val title: String
    val body: String
    val action: String
    val go: () -> Unit
    when (sheet) {
        VoiceSheet.Permission, VoiceSheet.MicBlocked -> {
            // Both cases lead to the same app-settings action; only the title and body differ.
            val mic = sheet == VoiceSheet.MicBlocked
            title = stringResource(if (mic) R.string.voice_mic_blocked_title else R.string.voice_permission_title)
            body = stringResource(if (mic) R.string.voice_mic_blocked_body else R.string.voice_permission_body)
            action = stringResource(R.string.voice_permission_open)
            // Opens this app's system settings page so the microphone permission can be granted
            go = remember(context) {
                { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
        is VoiceSheet.Unavailable -> {
            title = stringResource(R.string.voice_unavailable_title)
            body = VoiceCopy.unavailable(sheet.why)
            action = stringResource(R.string.voice_go_pick)
            go = onPickSpeech
        }
    }
    // With skipPartiallyExpanded set, the sheet opens fully expanded, with no half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // Keyed on vh, so ModalBottomSheet keeps the same callback across recompositions.
    val onDismiss = remember(vh) { { vh.sheet = null } }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = sheetShape, containerColor = c.surface) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 18.dp).testTag("voice-sheet")) {
            Text(title, color = c.ink, style = MikaType.title)
            Text(body, color = c.ink2, style = SheetBody, modifier = Modifier.padding(top = 8.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val okLabel = stringResource(R.string.ok_got_it)
                val onOk = remember(vh) { { vh.sheet = null } }
                MikaButton(okLabel, onOk, Modifier.weight(1f), ButtonKind.Tonal, ButtonSize.Medium)
                // Clears the sheet before running the action, so it closes whether go opens
                // settings or hands off to onPickSpeech. The lambda is keyed on go as well, so a
                // new onPickSpeech is not lost behind a stale one.
                val onAction = remember(vh, go) {
                    {
                        vh.sheet = null
                        go()
                    }
                }
                MikaButton(action, onAction, Modifier.weight(1f), size = ButtonSize.Medium)
            }
        }
    }
}
