package com.pelberio.mika.capsule

/** rebuildThread 里用的 appLabel 引用。 */
internal fun CapsuleController.capsuleControllerRebuildAppLabel(): (String) -> String = this::appLabel
