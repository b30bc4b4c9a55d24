/*
 * Implements DisposableEffectResult, so Compose calls dispose when the persona card's effect
 * leaves composition.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.DisposableEffectResult

/** 角色卡退场时的清理。 */
class PersonaCardDisposable(val actions: CardActions) : kotlin.Any(), DisposableEffectResult {
  override fun dispose() {
    // 退场：关闭虚拟预览并结束输入。
    actions.virtualPreview(false)
    actions.finishInput()
  }

}
