/*
 * Turns platform speech-recognition queries and error codes into app decisions, with no side
 * effects. capability probes whether online or on-device recognition exists, and failureOf sorts
 * raw error codes into SpeechFailure kinds. afterError, afterSilence and afterReleaseWait then
 * reduce those to a Retry, Finish or Fail outcome for the caller. services and attempts build the
 * ordered list of recognizer components to try binding, and speechTag picks the language tag for
 * recognition.
 */
package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.SpeechRecognizer
import com.pelberio.mika.i18n.AppLanguage
import java.util.Locale

// 系统语音识别的可用性判断与失败归类，纯逻辑，无副作用。
object SystemSpeech {

    private const val ERROR_TOO_MANY_REQUESTS = 10
    private const val ERROR_SERVER_DISCONNECTED = 11
    private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
    private const val ERROR_LANGUAGE_UNAVAILABLE = 13

    // 最多尝试三个识别服务。
    const val MAX_ATTEMPTS = 3

    fun capability(context: Context, silent: Boolean = false): SystemCapability {
        // 两个查询都可能抛异常；出错按不可用处理。
        val supportsOffline = runCatching {
            // The && short-circuits, so the on-device query, which exists only from API 31 (S), is
            // never called on older devices.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        }.getOrDefault(false)
        val online = runCatching { SpeechRecognizer.isRecognitionAvailable(context) }
            .getOrDefault(false)
        return SystemCapability(
            online || supportsOffline,
            supportsOffline,
            !silent,
        )
    }

    /**
     * Any code not listed, including the two language errors, falls to Unavailable(SystemGone).
     */
    fun failureOf(code: Int): SpeechFailure? = when (code) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER,
        ERROR_SERVER_DISCONNECTED -> SpeechFailure.Network
        SpeechRecognizer.ERROR_AUDIO -> SpeechFailure.AudioError
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> SpeechFailure.NoPermission
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        ERROR_TOO_MANY_REQUESTS -> SpeechFailure.Busy
        SpeechRecognizer.ERROR_CLIENT -> SpeechFailure.MicUnavailable
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> null  // 正常耗尽，不算故障
        else -> SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemGone)
    }

    // 一次系统错误后该做什么：按住中的无结果错误重试；尚未听到内容时的故障报失败
    // （松手后的 ERROR_CLIENT 除外，直接收尾）；其余情况收尾。
    fun afterError(code: Int, holding: Boolean, heard: Boolean): Outcome {
        val failure = failureOf(code)
        // Example: ERROR_CLIENT while holding with nothing heard gives Fail(MicUnavailable). The
        // same code after release gives Finish. ERROR_AUDIO once something was heard also gives
        // Finish, and ERROR_NO_MATCH after release gives Finish.
        return when {
            failure == null && holding -> Outcome.Retry   // 按住中的"无匹配"/"超时"：重试
            failure != null && !heard ->
                if (!holding && code == SpeechRecognizer.ERROR_CLIENT) Outcome.Finish
                else Outcome.Fail(failure)
            else -> Outcome.Finish
        }
    }

    // 静音超时后：已有回应则收尾，否则报系统无响应。
    fun afterSilence(answered: Boolean): Outcome =
        if (answered) Outcome.Finish
        else Outcome.Fail(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse))

    // 松手后等待终态超时：与 afterSilence 同语义。
    fun afterReleaseWait(answered: Boolean): Outcome = afterSilence(answered)

    // 列出注册了 android.speech.RecognitionService 的服务；查询失败时返回空列表。
    fun services(context: Context): List<RecognizerService> =
        runCatching {
            context.packageManager.queryIntentServices(
                Intent("android.speech.RecognitionService"), 0,
            ).map {
                val s = it.serviceInfo
                RecognizerService(
                    ComponentName(s.packageName, s.name).flattenToShortString(),
                    s.exported,
                    s.permission,
                )
            }
        }.getOrDefault(emptyList())

    // 本次绑定尝试序列：记住的服务（仍在列表中时）置首，其次是默认识别器（null），
    // 再是其余服务（open 的在前）；总数不超过 MAX_ATTEMPTS。
    fun attempts(services: List<RecognizerService>, remembered: String?): List<String?> {
        // A remembered component that is no longer registered is dropped, so it cannot take the
        // first slot.
        val known = remembered?.takeIf { r -> services.any { it.component == r } }
        // With fewer than two services, only the remembered one and the default are tried.
        // sortedBy is stable and false sorts first, so open services lead and keep their query
        // order. Example: services A (closed), B (open) and C (open) with A remembered give [A,
        // null, B].
        val others = if (services.size < 2) emptyList() else
            services.filterNot { it.component == known }.sortedBy { !it.open }.map { it.component }
        return (listOfNotNull(known) + listOf(null) + others).take(MAX_ATTEMPTS)
    }

    // 错误码是否表示缺少该语言（不支持或语言包不可用）。
    internal fun languageMissing(code: Int): Boolean =
        code == ERROR_LANGUAGE_NOT_SUPPORTED || code == ERROR_LANGUAGE_UNAVAILABLE

    // 语音识别用的 BCP-47 标签。系统语言默认取 Locale.getDefault。
    fun speechTag(language: AppLanguage, system: Locale = Locale.getDefault()): String =
        when {
            // languageRegion drops script, variant and extensions, so a system locale such as
            // zh-Hant-TW yields zh-TW.
            language == AppLanguage.System -> languageRegion(system)
            // Chinese always uses its own fixed tag and ignores the system region. The !! throws
            // if that tag is null.
            language.language == "zh" -> language.speechTag!!
            // 系统语言与 app 语言同码时沿用系统的地区。
            AppLanguage.modernCode(system.language) == language.language -> languageRegion(system)
            else -> language.speechTag!!
        }

    // 只保留语言与地区，生成 BCP-47 标签。
    private fun languageRegion(locale: Locale): String =
        Locale.Builder().setLanguage(locale.language).setRegion(locale.country).build().toLanguageTag()

    // 取标签中的语言码。
    fun isoCode(tag: String): String = Locale.forLanguageTag(tag).language

    sealed interface Outcome {
        data object Retry : Outcome
        data object Finish : Outcome
        data class Fail(val why: SpeechFailure) : Outcome
    }
}
