package com.pelberio.mika.core.uistate

/** How well a screen's element tree stands for what is shown. */
data class TreeAdequacy(val quality: TreeQuality, val named: Int, val total: Int) {
    companion object {
        /**
         * Unusable when it is empty or nearly nothing in it has a name; partial when it was cut off or
         * fewer than half of its elements carry a name.
         */
        fun ofTree(snap: ScreenSnapshot): TreeAdequacy {
            val total = snap.elements.size
            val named = snap.elements.count { it.name.isNotBlank() }
            val quality = when {
                total == 0 || named == 0 -> TreeQuality.Unusable
                snap.isPartial || named * 2 < total -> TreeQuality.Partial
                else -> TreeQuality.Good
            }
            return TreeAdequacy(quality, named, total)
        }
    }
}
