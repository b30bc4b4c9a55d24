/*
 * Exposes five FeatureFlags preferences as string key/value options. options reports each current
 * value as a lowercased enum name or on/off, along with its allowed values. set normalizes the
 * input, writes it through FeatureFlags, and returns null on success or an English error message.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.settings.SelfConfig

/**
 * [SelfConfig] 的实装：读/写 [FeatureFlags] 里的 5 项偏好。
 */
class SelfConfigImpl(private val flags: FeatureFlags) : SelfConfig {

    override fun options(): List<SelfConfig.Option> = listOf(
        SelfConfig.Option(KEY_PACE, "操作节奏", flags.operatingPace().name.lowercase(), listOf("fast", "standard", "human")),
        SelfConfig.Option(KEY_MUTE, "干活时把被操作的 App 静音", onOff(flags.muteTarget()), ON_OFF),
        SelfConfig.Option(KEY_THEME, "外观", flags.themeMode().name.lowercase(), listOf("system", "light", "dark")),
        SelfConfig.Option(KEY_CAPSULE, "悬浮胶囊", flags.capsuleMode().name.lowercase(), listOf("off", "duringtasks", "always")),
        SelfConfig.Option(KEY_KEEP_ON, "干活时屏幕常亮", onOff(flags.keepScreenOn()), ON_OFF),
    )

    /** 改一项设置；成功返回 null，否则返回错误说明。 */
    override fun set(key: String, value: String): String? {
        // Normalizing first means " Dark " still matches. Enum names are also compared ignoring
        // case.
        val v = value.trim().lowercase()
        when (key) {
            // The elvis return leaves set before any flag is written, so an unrecognized value
            // changes nothing.
            KEY_PACE ->
                flags.setOperatingPace(
                    OperatingPace.entries.firstOrNull { it.name.equals(v, true) }
                        ?: return "operating pace is one of fast, standard, human"
                )
            // The boolean branches return setBool's result directly, while the enum branches fall
            // through to the final null.
            KEY_MUTE -> return setBool(v) { flags.setMuteTarget(it) }
            KEY_THEME ->
                flags.setThemeMode(
                    ThemeMode.entries.firstOrNull { it.name.equals(v, true) }
                        ?: return "appearance is one of system, light, dark"
                )
            KEY_CAPSULE ->
                flags.setCapsuleMode(
                    CapsuleMode.entries.firstOrNull { it.name.equals(v, true) }
                        ?: return "capsule is one of off, duringtasks, always"
                )
            KEY_KEEP_ON -> return setBool(v) { flags.setKeepScreenOn(it) }
            else -> return "there is no such setting"
        }
        // Reached only after one of the enum branches has written its value.
        return null
    }

    private fun setBool(v: String, write: (Boolean) -> Unit): String? {
        val b = parseOnOff(v) ?: return ON_OFF_HINT
        write(b)
        return null
    }

    /**
     * Accepts three spellings for each state. Anything else, including an empty string, gives
     * null, which setBool turns into ON_OFF_HINT.
     */
    private fun parseOnOff(v: String): Boolean? = when (v) {
        "on", "yes", "true" -> true
        "off", "no", "false" -> false
        else -> null
    }

    /**
     * Produces the same on/off spelling that ON_OFF advertises and parseOnOff accepts.
     */
    private fun onOff(b: Boolean) = if (b) "on" else "off"

    private companion object {
        const val KEY_PACE = "operating_pace"
        const val KEY_MUTE = "mute_apps"
        const val KEY_THEME = "appearance"
        const val KEY_CAPSULE = "capsule"
        const val KEY_KEEP_ON = "keep_screen_on"
        const val ON_OFF_HINT = "value is on or off"
        val ON_OFF = listOf("on", "off")
    }
}
