/*
 * A zero-argument function reference bound to a CardActions instance; invoking it calls collapse
 * on that instance.
 */
package com.pelberio.mika.capsule

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** [CardActions.collapse] 的函数引用。 */
private class PersonaCardCollapse(owner: Any?) : FunctionReferenceImpl(0, owner, CardActions::class.java, "collapse", "collapse()V", 0), Function0<Any?> {
  override fun invoke() { invokeCollapse() }

  /**
   * This casts the bound receiver, so owner must be a CardActions.
   */
  fun invokeCollapse() {
    (receiver as CardActions).collapse()
  }
}
