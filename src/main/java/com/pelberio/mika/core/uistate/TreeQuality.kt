package com.pelberio.mika.core.uistate

/** How much of a screen its element tree shows. */
enum class TreeQuality { Good, Partial, Unusable }
