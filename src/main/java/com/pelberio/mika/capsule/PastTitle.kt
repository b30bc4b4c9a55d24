package com.pelberio.mika.capsule

import com.pelberio.mika.chat.ConversationStore

/** A past session's stored title. */
internal fun pastTitle(controller: CapsuleController, id: String): String? =
  ConversationStore.shared(controller.context).title(id)
