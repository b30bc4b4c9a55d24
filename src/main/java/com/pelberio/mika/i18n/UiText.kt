package com.pelberio.mika.i18n

import android.content.res.Resources

/** Looks texts up in resources that are resolved on every call, so a language change shows at once. */
class ResourceTexts(private val resources: () -> Resources) {
    fun string(id: Int, vararg args: Any?): String =
        if (args.isEmpty()) resources().getString(id) else resources().getString(id, *args)

    fun plural(id: Int, count: Int, vararg args: Any?): String =
        if (args.isEmpty()) resources().getQuantityString(id, count, count)
        else resources().getQuantityString(id, count, *args)
}

/** The process-wide text source behind [tr] and [trPlural]; MikaApp sets it at start. */
object UiText {
    @Volatile
    private var source: ResourceTexts? = null

    fun setSource(texts: ResourceTexts) {
        source = texts
    }

    internal fun texts(): ResourceTexts = source ?: error("UiText source not set")
}

/** The string [id] in the app's language, formatted with [args]. */
fun tr(id: Int, vararg args: Any?): String = UiText.texts().string(id, *args)

/** The plural [id] for [count], formatted with [args] (or with [count] alone when none are given). */
fun trPlural(id: Int, count: Int, vararg args: Any?): String = UiText.texts().plural(id, count, *args)

/** The locale texts are shown in: the app's language, which [AppLanguage] makes the process default. */
fun uiLocale(): java.util.Locale = java.util.Locale.getDefault()
