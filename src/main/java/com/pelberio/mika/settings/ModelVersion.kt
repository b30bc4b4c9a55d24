package com.pelberio.mika.settings

/** The version numbers in a model id, e.g. "glm-4.6" gives [4, 6]; used to put newer models first. */
data class ModelVersion(val parts: List<Int>) {
    companion object {
        private val NUMBER = Regex("\\d+")

        fun of(id: String): ModelVersion =
            ModelVersion(NUMBER.findAll(id).mapNotNull { it.value.toIntOrNull() }.toList())

        /** Higher versions first; an id with no number sorts last. */
        val NEWEST_FIRST: Comparator<ModelVersion> = Comparator { a, b ->
            for (i in 0 until maxOf(a.parts.size, b.parts.size)) {
                val x = a.parts.getOrNull(i) ?: -1
                val y = b.parts.getOrNull(i) ?: -1
                if (x != y) return@Comparator y.compareTo(x)
            }
            0
        }
    }
}
