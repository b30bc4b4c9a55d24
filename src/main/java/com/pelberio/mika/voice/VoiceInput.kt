/*
 * Turns a mic request into a speech session. start asks spec which engine the current choice, the
 * system recogniser's capability and the configured providers select, then builds that engine's
 * session. Each start builds its own recorder, and its transport or transcriber. An unusable
 * engine, or missing microphone permission, comes back as a FailedSession rather than an
 * exception.
 */
package com.pelberio.mika.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderStore

/**
 * The one place every mic request resolves its speech engine. Holds each choice's own
 * recorder + recogniser and runs the microphone; [spec] is the single pure source of which
 * engine is live.
 */
class VoiceInput(
    context: Context,
    private val settings: SpeechSettings,
    private val providers: ProviderStore,
    private val transcriber: (Provider) -> Transcriber = { Transcriber(ProviderStore.modelHttp, providers.clientHeaders(it)) },
) : VoiceSource {
    private val context = context.applicationContext

    /** The engine that would run right now, which is what [start] runs. */
    override fun spec(): SpeechEngineSpec =
        SpeechResolver.resolve(settings.choice.value, SystemSpeech.capability(context, settings.systemSilent.value), providers.providers.value)

    override fun start(language: String?): SpeechSession {
        // Resolved once per call, so the checks below and the branch use the same engine even if
        // settings change meanwhile.
        val spec = spec()
        // Checked before permission, so an unusable engine reports its own reason rather than
        // NoPermission.
        if (spec is SpeechEngineSpec.Unavailable) return FailedSession(SpeechFailure.Unavailable(spec.why))
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return FailedSession(SpeechFailure.NoPermission)
        }
        // An explicit language wins. Null falls back to the app's current language as a speech
        // tag.
        val tag = language ?: SystemSpeech.speechTag(AppLanguage.current(context))
        return when (spec) {
            is SpeechEngineSpec.Doubao -> {
                // spec can pick Doubao while credentials are still absent. That case reports
                // DoubaoNotConfigured.
                val creds = settings.doubaoCredentials()
                    ?: return FailedSession(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured))
                DoubaoSpeech(
                    recorder = PcmRecorder(streaming = true),
                    connect = { DoubaoTransport().connect(creds, spec.resourceId) },
                )
            }
            is SpeechEngineSpec.System -> SystemSpeechSession(
                context = context,
                onDevice = spec.onDevice,
                languageTag = tag,
                onNoResponse = settings::noteSystemSilent,
                onAnswered = settings::noteSystemAnswered,
                attempts = SystemSpeech.attempts(SystemSpeech.services(context), settings.systemService),
            )
            is SpeechEngineSpec.Provider -> {
                val p = spec.provider
                val t = transcriber(p)
                val iso = SystemSpeech.isoCode(tag)
                // Records without streaming and hands the finished audio to the transcriber. The
                // provider key is looked up by id only when transcription runs, and the ISO code
                // comes from the tag.
                ProviderSpeech(
                    recorder = PcmRecorder(),
                    transcribe = { wav -> t.transcribe(p, providers.providerKey(p.id), spec.model, spec.method, wav, iso) },
                )
            }
            is SpeechEngineSpec.Unavailable -> FailedSession(SpeechFailure.Unavailable(spec.why))
        }
    }
}
