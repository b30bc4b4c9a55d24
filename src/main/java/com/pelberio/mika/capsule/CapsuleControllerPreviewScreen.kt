/*
 * Resolves the target to preview and follows its conversation, then opens and refreshes the
 * capsule; captures the screen and builds its thumbnail on Dispatchers.Default.
 */
package com.pelberio.mika.capsule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 看屏：解析要看屏的目标会话，起接力并拍屏，拍到的屏连同缩略图放进输入区待发。 */
internal suspend fun CapsuleController.capsuleControllerPreviewScreen(shown: CapsuleView.Shown) {
    if (shown.kind == CapsuleKind.Idle) idle = loadIdle()
    val target = CapsuleCards.of(model.cardRuns(), follow, idle)
    val conversationId = target?.let { CapsuleCards.input(it)?.kind }
    if (target == null || conversationId == null) {
        expand() // 没有可看屏的目标——退回展开卡组
        return
    }
    CapsuleCards.conversationOf(target)?.let { follow = it } // 跟上解析到的会话
    open()
    refresh()
    val shot = captureScreen() ?: return // 拍不到就退回
    val thumb = withContext(Dispatchers.Default) { capsuleControllerPreviewScreenThumb(shot) }
    // Capturing and thumbnailing suspend, so expanded is checked only afterwards, before staging
    // the shot and thumbnail as a pending screen.
    if (expanded) inputUi = inputUi.copy(screen = PendingScreen(shot, thumb))
}
