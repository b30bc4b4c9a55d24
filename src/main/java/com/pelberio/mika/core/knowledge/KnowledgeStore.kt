package com.pelberio.mika.core.knowledge

/** The bundled app knowledge, looked up by app name or package. */
class KnowledgeStore(private val catalog: GuideCatalog) {
    /** The bundled guide text of the app [appName], or null when none is bundled. */
    fun builtIn(appName: String): String? =
        catalog.items.firstOrNull { it.kind == "app" && it.name == appName }?.let(catalog::fullText)

    /** The bundled app guide for [packageName], if any. */
    fun appFor(packageName: String): GuideInfo? {
        val name = catalog.rows.firstOrNull { it.kind == "app" && packageName in it.packages }?.name ?: return null
        return catalog.items.firstOrNull { it.kind == "app" && it.name == name }
    }
}
