package com.pelberio.mika.bridge

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Moves the list back one item when the first viewport value shrinks and the flag clears, unless the user is scrolling.
internal class ViewportScrollCollector(private val before: Ref.ObjectRef<Triple<Int, Int, Boolean>?>, private val list: LazyListState) : FlowCollector<Triple<Int, Int, Boolean>> { override suspend fun emit(value: Triple<Int, Int, Boolean>) { val old = before.element; before.element = value; if (old != null && old.first > value.first && old.third && !value.third && value.second > 0 && value.first > 0 && !list.isScrollInProgress) list.requestScrollToItem(value.second - 1) } }
