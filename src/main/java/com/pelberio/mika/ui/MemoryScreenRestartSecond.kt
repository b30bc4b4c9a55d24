package com.pelberio.mika.ui

import androidx.compose.runtime.Composer

/**
 * Restart callback for memoryScreenRestartSecond that holds every argument except the composer and
 * the int flag.
 */
class MemoryScreenRestartSecond(
    val model: MemoryViewModel,
    val function: () -> Unit,
    val integer: Int?,
    val function1: () -> Unit,
    val integer1: Int?,
    val function2: () -> Unit,
    val s: String,
    val function3: (Composer?, Int?) -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * Forwards the captured arguments. A p1 that is not a Composer, or a p2 that is not an Int,
     * throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = memoryScreenRestartSecond(model, function, integer, function1, integer1, function2, s, function3, changed, changed1, p1 as Composer?, p2 as Int?)
}
