package com.pelberio.mika.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.delay

/** Remembers a [VoiceHold] for [voice], or null when there is no voice source or it is turned off. */
@Composable
fun rememberVoiceHold(voice: VoiceSource?, onText: (String) -> Unit): VoiceHold? {
    // A null source or a spec that is Unavailable because it is Off makes the whole helper return
    // null.
    val off = remember(voice) {
        val spec = voice?.spec()
        voice == null || (spec is SpeechEngineSpec.Unavailable && spec.why == SpeechEngineSpec.Why.Off)
    }
    val scope = rememberCoroutineScope()
    val vh = remember(voice, off) {
        if (off || voice == null) null else VoiceHold(voice, scope)
    } ?: return null

    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // This stores each grant result so that a later refusal with no rationale can be told apart
    // from a first-time ask.
    val recorded = remember(context) { { granted: Boolean -> MicPermission.record(context, granted) } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), recorded)
    vh.haptic = remember(haptics) { { haptics.performHapticFeedback(HapticFeedbackType.LongPress) } }
    vh.ensureMic = remember(context, vh, permission) {
        {
            val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) {
                true
            } else {
                val activity = context.findActivity()
                // The system dialog is not getting asked again, Settings is the only way.
                val permanentlyDenied = MicPermission.denied(context) &&
                    activity != null &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.RECORD_AUDIO,
                    )
                if (permanentlyDenied) {
                    vh.sheet = VoiceSheet.Permission
                } else {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
                // This is false even after launching the request, so the user must hold again once
                // permission is granted.
                false
            }
        }
    }

    val state by vh.hold.state.collectAsState()
    LaunchedEffect(state) {
        when (val s = state) {
            is HoldToTalk.State.Done -> {
                onText(s.text)
                // Reset so this Done state is handled once and the hold can start again.
                vh.hold.reset()
            }
            is HoldToTalk.State.Problem -> {
                when (val why = s.why) {
                    null -> vh.toast = VoiceCopy.NO_MATCH
                    is SpeechFailure.Unavailable -> vh.sheet = VoiceSheet.Unavailable(why.why)
                    // Permission is actually granted here, so the recogniser's complaint points at
                    // a blocked mic. Otherwise ensureMic has already asked or shown the Settings
                    // sheet.
                    SpeechFailure.NoPermission -> if (vh.ensureMic()) vh.sheet = VoiceSheet.MicBlocked
                    SpeechFailure.AudioError -> vh.sheet = VoiceSheet.MicBlocked
                    else -> vh.toast = VoiceCopy.failure(why)
                }
                vh.hold.reset()
            }
            else -> Unit
        }
    }
    // Tick the hold every 100ms while listening.
    val listening = state is HoldToTalk.State.Listening
    LaunchedEffect(listening) {
        // listening is fixed for this run, so the loop ends only when a change of key cancels the
        // effect.
        while (listening) {
            delay(100)
            vh.hold.tick()
        }
    }
    LaunchedEffect(vh.toast) {
        val t = vh.toast ?: return@LaunchedEffect
        // A no-match toast clears after 2 s, other failures after 3.5 s. A new toast restarts the
        // timer.
        delay(if (t == VoiceCopy.NO_MATCH) 2000L else 3500L)
        vh.toast = null
    }
    // Stop the hold when the screen stops or leaves composition.
    LifecycleStartEffect(vh) {
        onStopOrDispose { vh.hold.cancel() }
    }
    return vh
}
