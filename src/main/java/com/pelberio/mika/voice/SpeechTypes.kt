package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import kotlinx.coroutines.flow.Flow

/** Which speech engine the user picked. */
sealed interface SpeechChoice {
    /** The system recognizer when it answers. */
    data object Auto : SpeechChoice
    data object System : SpeechChoice
    data object Off : SpeechChoice
    /** The Doubao cloud recognizer on the plan [resourceId]. */
    data class Doubao(val resourceId: String) : SpeechChoice
    /** Transcription by [model] of the saved provider [providerId], sent the [method] way. */
    data class Provider(val providerId: String, val model: String, val method: TranscribeMethod) : SpeechChoice
}

/** How audio is sent to a model provider for transcription. */
enum class TranscribeMethod {
    /** OpenAI-style `/audio/transcriptions` upload. */
    AudioTranscriptions,
    /** Chat completion with an `input_audio` part and an instruction. */
    ChatInputAudio,
    /** Chat completion with the audio as a data URI. */
    ChatInputAudioUri,
    /** Chat completion with only the audio part. */
    ChatInputAudioOnly,
    /** Gemini `generateContent` with inline audio. */
    GeminiInline,
}

/** The engine that runs right now, or why none can. */
sealed interface SpeechEngineSpec {
    data class System(val onDevice: Boolean) : SpeechEngineSpec
    data class Doubao(val resourceId: String) : SpeechEngineSpec
    data class Provider(
        val provider: com.pelberio.mika.settings.Provider,
        val model: String,
        val method: TranscribeMethod,
    ) : SpeechEngineSpec
    data class Unavailable(val why: Why) : SpeechEngineSpec

    enum class Why {
        /** The user turned voice input off. */
        Off,
        /** Doubao is picked but has no credentials. */
        DoubaoNotConfigured,
        /** The phone has no working recognizer service. */
        SystemGone,
        /** The recognizer service keeps not answering. */
        SystemNoResponse,
        /** The picked provider was removed. */
        ProviderGone,
    }
}

/** Why a take ended without text. */
sealed interface SpeechFailure {
    data object Network : SpeechFailure
    data object Busy : SpeechFailure
    data object MicUnavailable : SpeechFailure
    data object AudioError : SpeechFailure
    data object NoPermission : SpeechFailure
    data class Unavailable(val why: SpeechEngineSpec.Why) : SpeechFailure
    data class Provider(val error: ModelError) : SpeechFailure
}

/** What a speech session reports while it runs; it ends with [Final] or [Failed]. */
sealed interface SpeechEvent {
    /** Input level, 0..1. */
    data class Level(val value: Float) : SpeechEvent
    /** Live text: the committed [stable] part and the still-changing [tail]. */
    data class Partial(val stable: String, val tail: String) : SpeechEvent
    /** The engine is working out the whole take after the release. */
    data object Converting : SpeechEvent
    data class Final(val text: String) : SpeechEvent
    data class Failed(val why: SpeechFailure) : SpeechEvent
}

/** One take from press to release. */
interface SpeechSession {
    /** Whether text shows while the button is held. */
    val live: Boolean
    val events: Flow<SpeechEvent>
    /** The button came up: finish with what was heard. */
    fun release()
    /** Drop the take without a result. */
    fun cancel()
}

/** Where hold-to-talk gets its sessions. */
interface VoiceSource {
    fun spec(): SpeechEngineSpec
    fun start(language: String? = null): SpeechSession
}

/** What the phone's own recognizer offers: [available] at all, [onDevice], and whether it [answers]. */
data class SystemCapability(
    val available: Boolean,
    val onDevice: Boolean,
    val answers: Boolean = true,
) {
    val usable: Boolean get() = available && answers
}

/** One installed recognizer service: its flattened [component], whether it is [open] to all apps, and its [permission]. */
data class RecognizerService(
    val component: String,
    val exported: Boolean,
    val permission: String?,
) {
    val open: Boolean get() = exported && permission == null
}

/** Picks the engine for a choice. */
object SpeechResolver {
    fun resolve(
        choice: SpeechChoice,
        system: SystemCapability,
        providers: List<com.pelberio.mika.settings.Provider>,
    ): SpeechEngineSpec = when (choice) {
        SpeechChoice.Off -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off)
        SpeechChoice.Auto, SpeechChoice.System -> when {
            system.usable -> SpeechEngineSpec.System(system.onDevice)
            !system.available -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemGone)
            else -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)
        }
        is SpeechChoice.Doubao -> SpeechEngineSpec.Doubao(choice.resourceId)
        is SpeechChoice.Provider -> providers.firstOrNull { it.id == choice.providerId }
            ?.let { SpeechEngineSpec.Provider(it, choice.model, choice.method) }
            ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderGone)
    }
}

/** A session that failed before it started: it reports [failure] and ends. */
class FailedSession(failure: SpeechFailure) : SpeechSession {
    override val live = false
    private val out = SessionEvents().also { it.finish(SpeechEvent.Failed(failure)) }
    override val events: Flow<SpeechEvent> = out.flow
    override fun release() {}
    override fun cancel() { out.cancel() }
}
