/*
 * A bound zero-argument reference to CardActions.dropScreen: the owner passed in becomes the
 * receiver, and invoke delegates to invokeDropScreen.
 */
package com.pelberio.mika.capsule

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** [CardActions.dropScreen] 的函数引用。 */
private class PersonaCardDropScreen(owner: Any?)
    : FunctionReferenceImpl(
      0,
      owner,
      CardActions::class.java,
      "dropScreen",
      "dropScreen()V",
      0), Function0<Any?> {
  override fun invoke() { invokeDropScreen() }

  /**
   * A ClassCastException follows if owner is not a CardActions.
   */
  fun invokeDropScreen() {
    (receiver as CardActions).dropScreen()
  }
}
