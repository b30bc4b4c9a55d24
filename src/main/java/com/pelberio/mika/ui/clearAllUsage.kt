/*
 * Suspending wrapper that deletes every workspace's usage through the given reader.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsageReader

/** すべてのワークスペースの使用領域を削除する。 */
internal suspend fun clearAllUsage(reader: SandboxUsageReader) {
    reader.clearAll()
}
