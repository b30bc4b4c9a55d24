package com.pelberio.mika.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * The interface language the user picked; [System] follows the device. The choice is kept in the app's
 * preferences and applied as the process default locale at start.
 */
enum class AppLanguage(
    /** BCP-47 tag of the resources to use; null follows the device. */
    val tag: String?,
    /** Tag handed to speech recognition for this language. */
    val speechTag: String?,
) {
    System(null, null),
    SimplifiedChinese("zh-CN", "zh-CN"),
    TraditionalChinese("zh-TW", "zh-TW"),
    Arabic("ar", "ar-SA"),
    English("en", "en-US"),
    Japanese("ja", "ja-JP"),
    Korean("ko", "ko-KR"),
    Spanish("es", "es-ES"),
    Portuguese("pt", "pt-BR"),
    Russian("ru", "ru-RU"),
    Indonesian("id", "id-ID"),
    ;

    /** The language code alone ("zh", "en"); empty for [System]. */
    val language: String get() = tag?.let { Locale.forLanguageTag(it).language }.orEmpty()

    companion object {
        private const val PREFS = "mika_language"
        private const val KEY = "language"

        /** The device locale as it was before the app replaced the process default. */
        private val systemLocale: Locale = Locale.getDefault()

        fun current(context: Context): AppLanguage {
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            return entries.firstOrNull { it.name == saved } ?: System
        }

        fun set(context: Context, language: AppLanguage) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language.name).apply()
            applyDefaultLocale(context)
        }

        private fun locale(context: Context): Locale =
            current(context).tag?.let(Locale::forLanguageTag) ?: systemLocale

        /** Makes the saved language the process default, so new contexts and formatters use it. */
        fun applyDefaultLocale(context: Context) {
            Locale.setDefault(locale(context))
        }

        /** [base] with its configuration set to the saved language (for attachBaseContext). */
        fun wrap(base: Context): Context {
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale(base))
            return base.createConfigurationContext(config)
        }

        /** Resources in the saved language. */
        fun resources(context: Context): Resources = wrap(context).resources

        /** Java's legacy codes (iw, in, ji) as their current ISO codes. */
        fun modernCode(code: String): String = when (code) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> code
        }
    }
}
