package com.pelberio.mika.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolls the list to the given card: animated when motion is on, a jump when
// it's reduced.
internal suspend fun scrollToCard(reduceMotion: Boolean, listState: LazyListState, index: Int) {
    // Both calls suspend until the scroll ends, so callers resume with the card in place.
    if (reduceMotion) listState.scrollToItem(index) else listState.animateScrollToItem(index)
}
