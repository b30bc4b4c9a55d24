package com.pelberio.mika.voice

import android.content.Context
import com.pelberio.mika.settings.KeyCipher
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under hold to talk: how a hold ends, and when the system recognizer counts as silent. */
@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    private var now = 0L

    private class Take : SpeechSession {
        override val live = true
        override val events = emptyFlow<SpeechEvent>()
        var released = false
        var cancelled = false
        override fun release() { released = true }
        override fun cancel() { cancelled = true }
    }

    @Test
    fun aTapTooShortAnArmedCancelAndTheTimeLimitEndAHoldEachTheirWay() {
        val hold = HoldToTalk({ now }, maxMs = 60_000, minMs = 500)
        val tap = Take()
        hold.press(tap); now += 100; hold.release()
        assertEquals(HoldToTalk.State.Problem(null) to true, hold.state.value to tap.cancelled)

        val dropped = Take()
        hold.press(dropped); now += 1_000; hold.drag(upPx = 300f, thresholdPx = 200f); hold.release()
        assertEquals(HoldToTalk.State.Idle to true, hold.state.value to dropped.cancelled)

        val long = Take()
        hold.press(long); now += 60_000; hold.tick()
        assertTrue(long.released)
        hold.onEvent(SpeechEvent.Final("  好的 "))
        assertEquals(HoldToTalk.State.Done("好的"), hold.state.value)
    }

    @Test
    fun aLineEndedWhileHeldWaitsForTheReleaseAndAFailureWaitsOnlyUnderAnArmedCancel() {
        val hold = HoldToTalk({ now }, maxMs = 60_000, minMs = 500)
        hold.press(Take()); now += 1_000
        hold.onEvent(SpeechEvent.Final("第一句"))
        assertTrue((hold.state.value as HoldToTalk.State.Listening).ended)
        hold.release()
        assertEquals(HoldToTalk.State.Done("第一句"), hold.state.value)

        hold.press(Take()); hold.armCancel(true)
        hold.onEvent(SpeechEvent.Failed(SpeechFailure.Network))
        assertTrue(hold.state.value is HoldToTalk.State.Listening)
        hold.armCancel(false); now += 1_000; hold.release()
        assertEquals(HoldToTalk.State.Problem(SpeechFailure.Network), hold.state.value)
    }

    @Test
    fun twoEmptyAnswersMarkTheRecognizerSilentUntilItIsChosenAgainAndAProviderChoiceSurvivesAReopen() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("speech-rules", Context.MODE_PRIVATE)
        val plain = object : KeyCipher {
            override fun encrypt(plain: ByteArray) = plain
            override fun decrypt(sealed: ByteArray) = sealed
        }
        val settings = SpeechSettings(prefs, plain)
        val working = SystemCapability(available = true, onDevice = false)
        settings.noteSystemSilent()
        settings.noteSystemAnswered()
        settings.noteSystemSilent()
        assertEquals(false, settings.systemSilent.value)
        settings.noteSystemSilent()
        assertEquals(true, SpeechSettings(prefs, plain).systemSilent.value)
        assertEquals(
            SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse),
            SpeechResolver.resolve(settings.choice.value, working.copy(answers = !settings.systemSilent.value), emptyList()),
        )
        settings.set(SpeechChoice.System)
        assertEquals(false, SpeechSettings(prefs, plain).systemSilent.value)

        val provider = SpeechChoice.Provider("p1", "whisper-1", TranscribeMethod.ChatInputAudio)
        settings.set(provider)
        assertEquals(provider, SpeechSettings(prefs, plain).choice.value)
        assertEquals(
            SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderGone),
            SpeechResolver.resolve(provider, working, emptyList()),
        )
    }
}
