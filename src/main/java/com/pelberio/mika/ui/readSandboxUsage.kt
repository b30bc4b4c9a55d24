package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.SandboxUsageReader

/**
 * サンドボックスの使用量を読み取る。読み取りに失敗した場合は null を返す。
 */
internal suspend fun readSandboxUsage(reader: SandboxUsageReader): SandboxUsage? = runCatching { reader.read() }.getOrNull()
