package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider
import com.pelberio.mika.voice.TranscribeMethod

import kotlinx.coroutines.withTimeout

/**
 * Detects how a typed speech-to-text model is transcribed by the provider,
 * giving up after 20 s.
 */
class DetectSpeechModelWithTimeout(
    private val viewModel: ModelSetupViewModel,
    private val provider: Provider,
    private val model: String
) {
    /**
     * The 20_000 ms limit covers getting the transcriber, reading the key and detection; when it
     * runs out, withTimeout throws TimeoutCancellationException.
     */
    suspend operator fun invoke(): TranscribeMethod = withTimeout(20_000L) {
        val transcriber = viewModel.transcriber(provider)
        val key = viewModel.store.providerKey(provider.id)
        transcriber.detect(provider, key, model)
    }
}
