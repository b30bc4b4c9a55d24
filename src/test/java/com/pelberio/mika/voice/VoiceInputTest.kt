package com.pelberio.mika.voice

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import com.pelberio.mika.mikaApp
import com.pelberio.mika.ui.VoiceHold
import com.pelberio.mika.ui.VoiceSheet
import com.pelberio.mika.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Voice: hold to talk records and transcribes through the system recognizer; the speech setting decides the engine. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun holdToTalkTranscribesThroughTheChosenSystemRecognizerAndOffShowsWhy() {
        val app = mikaApp()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        app.speech.set(SpeechChoice.System)
        assertEquals(SpeechChoice.System, SpeechSettings.get(app).choice.value)

        val hold = VoiceHold(app.voice, CoroutineScope(Dispatchers.Main.immediate))
        hold.begin()
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(heard("明天"))
        until(what = "the live words") { (hold.hold.state.value as? HoldToTalk.State.Listening)?.let { (it.stable + it.tail).contains("明天") } == true }
        Thread.sleep(250) // held past the accidental-tap limit
        hold.end()
        recognizer.triggerOnResults(heard("明天提醒我开会"))
        until(what = "the transcript") { hold.hold.state.value is HoldToTalk.State.Done }
        assertEquals(HoldToTalk.State.Done("明天提醒我开会"), hold.hold.state.value)

        app.speech.set(SpeechChoice.Off)
        hold.begin()
        assertEquals(VoiceSheet.Unavailable(SpeechEngineSpec.Why.Off), hold.sheet)
        assertTrue(!hold.holding)
    }
}
