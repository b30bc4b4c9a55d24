package com.pelberio.mika.ui

import com.pelberio.mika.voice.SpeechChoice

/** What the speech model page does: pick a recognizer or a cloud model, and set up Doubao. */
class SpeechPickActions(
    val pick: (SpeechChoice) -> Unit,
    val pickModel: (providerId: String, model: String) -> Unit,
    val openDoubao: () -> Unit,
    val saveDoubao: (apiKey: String, appId: String, token: String, resourceId: String) -> Unit,
    val useDoubao: (resourceId: String) -> Unit,
    val clearDoubao: () -> Unit,
)
