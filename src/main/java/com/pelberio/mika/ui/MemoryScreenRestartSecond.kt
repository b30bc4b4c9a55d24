package com.pelberio.mika.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback for memoryScreenRestartSecond that holds every argument except the composer and
 * the int flag.
 */
class MemoryScreenRestartSecond(
    val model: MemoryViewModel,
    val onBack: () -> Unit,
    val webSitesCount: Int?,
    val onOpenWebSites: () -> Unit,
    val routes: Int?,
    val onOpenRoutes: () -> Unit,
    val title: String,
    val intro: (Composer?, Int?) -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Forwards the captured arguments. A composer that is not a Composer, or a force that is not
     * an Int, throws ClassCastException.
     */
    override fun invoke(composer: Any?, force: Any?): Any = memoryScreenRestartSecond(model, onBack, webSitesCount, onOpenWebSites, routes, onOpenRoutes, title, intro, changed, changed1, composer as Composer?, force as Int?)
}
