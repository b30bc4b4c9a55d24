/*
 * Keeps the user's speech-recognition choice, encrypted Doubao credentials and system-recognizer
 * silence tracking in SharedPreferences, and exposes the choice and the silence flag as
 * StateFlows. Each writer commits to prefs first and then updates its flow, so the flows mirror
 * what is stored. Silence is tracked by a persisted strike counter. noteSystemSilent raises it,
 * noteSystemAnswered resets it, and choosing System or Auto clears both the counter and the flag.
 * Choices are stored as small JSON objects keyed by a "type" field, written by encode and parsed
 * by decode.
 */
package com.pelberio.mika.voice

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SpeechSettings(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher = KeystoreKeyCipher("mika-speech-keys"),
) {
    /**
     * read() runs once during construction, so later writes to KEY by another instance are not
     * seen by this flow.
     */
    private val _choice = MutableStateFlow(read())
    val choice: StateFlow<SpeechChoice> = _choice.asStateFlow()

    /**
     * Seeded from prefs so a silent verdict survives restarts.
     */
    private val _systemSilent = MutableStateFlow(prefs.getBoolean(SILENT, false))

    /** 已连续 [SILENT_STRIKES] 次空结果——系统识别被判定为静音。 */
    val systemSilent: StateFlow<Boolean> = _systemSilent.asStateFlow()

    /** 是否存过豆包密钥。 */
    val hasDoubaoCredentials: Boolean
        get() = prefs.contains(DOUBAO_KEY)

    /** 上次作答的系统识别服务；null=此前没存过。 */
    val systemService: String?
        get() = prefs.getString(SERVICE, null)

    /**
     * 保存并把 choice 一起切到它，两者在同一次 edit 中写入。
     *
     * - 校验失败抛 [IllegalArgumentException]：凭据无效，或 resourceId 不在 [DoubaoProtocol.resources] 中。
     */
    internal fun saveDoubao(credentials: DoubaoCredentials, resourceId: String) {
        // The check runs before anything is built or written, so a rejected call leaves both prefs
        // and the current choice unchanged.
        require(credentials.valid && resourceId in DoubaoProtocol.resources)
        val json = buildJsonObject {
            put("apiKey", credentials.apiKey)
            put("appId", credentials.appId)
            put("accessKey", credentials.accessKey)
        }.toString().toByteArray(Charsets.UTF_8)
        // The cipher's bytes are Base64-encoded because SharedPreferences stores only strings.
        val blob = Base64.getEncoder().encodeToString(cipher.encrypt(json))
        val newChoice = SpeechChoice.Doubao(resourceId)
        // Credentials and choice go in one edit, so they are committed together.
        prefs.edit()
            .putString(DOUBAO_KEY, blob)
            .putString(KEY, encode(newChoice).toString())
            .apply()
        _choice.value = newChoice
    }

    /** 读不出来（解密失败 / 数据损坏 / 没存过）或凭据无效 → null。 */
    internal fun doubaoCredentials(): DoubaoCredentials? = try {
        val blob = prefs.getString(DOUBAO_KEY, null) ?: return null
        // Any failure here, whether a cipher error, bad Base64 or malformed JSON, is caught below
        // and turns into null.
        val plain = cipher.decrypt(Base64.getDecoder().decode(blob)).toString(Charsets.UTF_8)
        val obj = Json.parseToJsonElement(plain).jsonObject
        // A missing or JSON-null field becomes an empty string before the validity check.
        fun field(name: String) = obj[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        DoubaoCredentials(field("apiKey"), field("appId"), field("accessKey"))
            .takeIf { it.valid }
    } catch (_: Throwable) {
        null
    }

    fun clearDoubao() {
        prefs.edit().remove(DOUBAO_KEY).apply()
        // 清的是当前正选着的凭据：切回 Off。
        if (_choice.value is SpeechChoice.Doubao) set(SpeechChoice.Off)
    }

    fun set(choice: SpeechChoice) {
        // 重新选系统识别/自动才清静音标记和计数。
        val recovered = choice == SpeechChoice.System || choice == SpeechChoice.Auto
        // Every choice is persisted, but only System and Auto also reset the silence state.
        val edit = prefs.edit().putString(KEY, encode(choice).toString())
        if (recovered) {
            edit.remove(SILENT).remove(STRIKES)
        }
        edit.apply()
        _choice.value = choice
        if (recovered) _systemSilent.value = false
    }

    /** 连续 [SILENT_STRIKES] 次空结果即标记为静音。 */
    fun noteSystemSilent() {
        // This is a read-modify-write on prefs. With SILENT_STRIKES = 2, the first call stores 1,
        // and the second stores 2 and sets SILENT. Later calls keep counting up.
        val strikes = prefs.getInt(STRIKES, 0) + 1
        prefs.edit().putInt(STRIKES, strikes).also { if (strikes >= SILENT_STRIKES) it.putBoolean(SILENT, true) }.apply()
        if (strikes >= SILENT_STRIKES) _systemSilent.value = true
    }

    /**
     * 系统识别给出了回复：空结果计数清零。
     *
     * [service] 是这次作答的识别服务；只在它变了时才落盘，没有改动时不写。
     */
    fun noteSystemAnswered(service: String? = null) {
        val edit = prefs.edit()
        var dirty = false
        // Only a non-zero counter is removed. The SILENT flag and the systemSilent flow are left
        // as they are.
        if (prefs.getInt(STRIKES, 0) != 0) {
            edit.remove(STRIKES)
            dirty = true
        }
        // A null service removes the stored entry instead of writing null, so systemService reads
        // back as null.
        if (service != systemService) {
            if (service == null) edit.remove(SERVICE) else edit.putString(SERVICE, service)
            dirty = true
        }
        // An answer that changes nothing produces no prefs write at all.
        if (dirty) edit.apply()
    }

    // 没存过或解析不出来 → Auto。
    private fun read(): SpeechChoice {
        val raw = prefs.getString(KEY, null) ?: return SpeechChoice.Auto
        return try {
            // decode returning null, for example from an unknown type, also falls back to Auto.
            decode(Json.parseToJsonElement(raw).jsonObject) ?: SpeechChoice.Auto
        } catch (_: Throwable) {
            SpeechChoice.Auto
        }
    }

    private fun encode(choice: SpeechChoice): JsonObject = buildJsonObject {
        when (choice) {
            SpeechChoice.Auto -> put(TYPE, "auto")
            SpeechChoice.System -> put(TYPE, "system")
            SpeechChoice.Off -> put(TYPE, "off")
            is SpeechChoice.Doubao -> {
                put(TYPE, "doubao")
                put("resourceId", choice.resourceId)
            }
            is SpeechChoice.Provider -> {
                put(TYPE, "provider")
                put("providerId", choice.providerId)
                put("model", choice.model)
                // The method is stored by its enum name, and decode matches it back by name.
                put("method", choice.method.name)
            }
        }
    }

    private fun decode(obj: JsonObject): SpeechChoice? = when (obj[TYPE]?.jsonPrimitive?.contentOrNull) {
        "auto" -> SpeechChoice.Auto
        "system" -> SpeechChoice.System
        "off" -> SpeechChoice.Off
        "provider" -> obj["providerId"]?.jsonPrimitive?.contentOrNull
            ?.let { p -> obj["model"]?.jsonPrimitive?.contentOrNull?.let { m -> p to m } }
            ?.let { (p, m) ->
                TranscribeMethod.entries
                    .firstOrNull { it.name == obj["method"]?.jsonPrimitive?.contentOrNull }
                    ?.let { method -> SpeechChoice.Provider(p, m, method) }
            }
        // 清单外的 resourceId 视为无效
        "doubao" -> obj["resourceId"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it in DoubaoProtocol.resources }
            ?.let(SpeechChoice::Doubao)
        else -> null
    }

    companion object {
        /** 使用 "feature_flags" 这份 SharedPreferences。 */
        fun get(context: Context): SpeechSettings = SpeechSettings(
            context.applicationContext.getSharedPreferences("feature_flags", Context.MODE_PRIVATE),
        )

        /**
         * These are the preference keys that every read and write in this class shares.
         */
        private const val KEY = "speech_choice"
        private const val DOUBAO_KEY = "speech_doubao_credentials_encrypted"
        private const val SILENT = "speech_system_silent"
        private const val STRIKES = "speech_system_silent_strikes"
        private const val SERVICE = "speech_system_service"
        private const val TYPE = "type"

        /** 连续这么多次空结果就标记系统识别为静音。 */
        const val SILENT_STRIKES = 2
    }
}
