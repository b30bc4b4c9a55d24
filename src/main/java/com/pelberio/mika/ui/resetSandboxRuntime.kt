package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.pelberio.mika.cap.sandbox.RootfsInstaller
import com.pelberio.mika.cap.sandbox.RuntimePreparer

/**
 * rootfs を [com.pelberio.mika.cap.sandbox.RootfsInstaller.reset] で初期化し、
 * [com.pelberio.mika.cap.sandbox.RuntimePreparer.ensure] を `retryFailed=true` で呼び直す。
 * 最後に [reload] のカウンタを進めて表示を再読み込みさせる。
 */
internal suspend fun resetSandboxRuntime(context: Context, reload: MutableIntState) {
    RootfsInstaller.create(context).reset()
    // Runs after reset so that retryFailed=true prepares the runtime against the freshly reset rootfs.
    RuntimePreparer.ensure(context, retryFailed = true)
    // Reached only if both steps return; an exception leaves the counter unchanged.
    reload.intValue += 1
}
