package com.pelberio.mika.voice

import com.pelberio.mika.settings.Provider

/** The speech picker's provider groups: each provider that can transcribe, with its speech models. */
object SpeechOptions {
    /** One provider and the ids of its listed models that look like speech recognition. */
    data class Group(val provider: Provider, val models: List<String>)

    /** Providers in their saved order; a provider that lists no speech model still gets its group. */
    fun groups(providers: List<Provider>): List<Group> =
        providers.filter(Transcriber::supports).map { p ->
            Group(p, p.models.orEmpty().filter(Transcriber::looksLikeSpeech).map { it.id }.distinct())
        }
}
