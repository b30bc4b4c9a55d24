package com.pelberio.mika.capsule

import kotlinx.coroutines.Deferred

/**
 * Sets the talk title from the idle chat once [idle] has loaded.
 */
internal suspend fun CapsuleController.applyTalkTitle(idle: Deferred<CardView.Chat>) {
    val idleChat = idle.await()
    // The talk may have ended, or a newer one started, while the chat was loading.
    if (!talk.active || talkIdle !== idle) return
    talk.title = CapsuleVoice.title(CapsuleCards.of(model.cardRuns(), follow, idleChat))
}
