/*
 * Collects (inMotion, atBottom) pairs into following, using wasScrolling to remember the motion
 * flag from the previous emission.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.MutableState

import kotlin.Pair
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** 收集 (是否在滚动, 是否到底)，据此更新步骤列表是否跟随到底。 */
private fun StepsFollowCollector(wasScrolling: Ref.BooleanRef, following: MutableState<Boolean>)
 = object : FlowCollector<Pair<Boolean, Boolean>> { override suspend fun emit(it: Pair<Boolean, Boolean>) {
          val (inMotion, atBottom) = it
          // Example: (true,false) sets following to false; then (false,true) still sets it to
          // true; a later (false,false) is ignored.
          if (inMotion || wasScrolling.element) {
            // 滚动中以及刚停下的那一次都更新跟随状态。
            following.value = atBottom
          }
          wasScrolling.element = inMotion
        }
    }
