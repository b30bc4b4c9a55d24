package com.pelberio.mika

import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/** 只有 `Ready` 才算沙箱就绪。 */
fun isSandboxReady(status: SandboxStatus): Boolean = status is SandboxStatus.Ready
