package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure

/** 按住说话的文案。 */
object VoiceCopy {
    val NO_MATCH: String get() = tr(R.string.voice_no_match)

    /** Seconds left, shown once the take is within ten seconds of the one-minute cap. */
    fun countdown(elapsedMs: Long): String? {
        val left = ((60_000L - elapsedMs) + 999) / 1000
        return if (left in 1..10) tr(R.string.voice_countdown, left.toInt()) else null
    }

    /** The engine that is listening, as a short tag. */
    fun engine(spec: SpeechEngineSpec): String = when (spec) {
        is SpeechEngineSpec.System -> tr(R.string.voice_engine_system)
        is SpeechEngineSpec.Doubao -> tr(R.string.voice_engine_doubao)
        is SpeechEngineSpec.Provider -> tr(R.string.voice_engine_cloud)
        else -> ""
    }

    /** Why there is no speech engine to use. */
    fun unavailable(why: SpeechEngineSpec.Why): String = when (why) {
        SpeechEngineSpec.Why.Off -> tr(R.string.voice_unavailable_off)
        SpeechEngineSpec.Why.DoubaoNotConfigured -> tr(R.string.voice_unavailable_doubao)
        SpeechEngineSpec.Why.SystemGone -> tr(R.string.voice_unavailable_system_gone)
        SpeechEngineSpec.Why.SystemNoResponse -> tr(R.string.voice_unavailable_system_no_response)
        else -> tr(R.string.voice_unavailable_off)
    }

    /** A failed take, as a short toast. */
    fun failure(why: SpeechFailure): String = when (why) {
        SpeechFailure.Network -> tr(R.string.voice_failure_network)
        SpeechFailure.Busy -> tr(R.string.voice_failure_busy)
        SpeechFailure.MicUnavailable, SpeechFailure.AudioError -> tr(R.string.voice_failure_mic)
        SpeechFailure.NoPermission -> tr(R.string.voice_failure_permission)
        is SpeechFailure.Unavailable -> unavailable(why.why)
        else -> tr(R.string.voice_failure)
    }
}

/** The sheet hold-to-talk raises instead of listening. */
sealed interface VoiceSheet {
    /** Microphone permission is needed first. */
    data object Permission : VoiceSheet
    /** Permission is granted but the microphone is blocked. */
    data object MicBlocked : VoiceSheet
    /** No speech engine can be used. */
    data class Unavailable(val why: SpeechEngineSpec.Why) : VoiceSheet
}
