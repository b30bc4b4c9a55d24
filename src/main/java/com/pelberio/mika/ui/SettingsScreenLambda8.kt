/*
 * Captures the arguments of the SettingsScreen variant that takes status, WeChat, capsule,
 * language and about entries, and repeats that call on invoke with the Composer and Int
 * supplied at that moment. Nothing is recomputed: every callback and value comes from the
 * instance, so a replay draws from the inputs captured at construction.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.wechat.WechatConnectionState

class SettingsScreenLambda8(
    val status: SystemStatus,
    val androidRelease: String,
    val mainModel: String,
    val onBack: () -> Unit,
    val onProblem: (Any?) -> Unit,
    val onOpenModels: () -> Unit,
    val onOpenPhoneOps: () -> Unit,
    val wechatState: WechatConnectionState,
    val wechatBound: Boolean,
    val onOpenWechat: () -> Unit,
    val onOpenAppAccess: () -> Unit,
    val onOpenDuringWork: () -> Unit,
    val capsuleMode: CapsuleMode,
    val onOpenCapsule: () -> Unit,
    val onOpenNotifications: () -> Unit,
    val language: AppLanguage,
    val onOpenLanguage: () -> Unit,
    val onOpenMemory: () -> Unit,
    val onOpenAdvanced: () -> Unit,
    val versionName: String,
    val updateVersion: String,
    val onOpenAbout: () -> Unit,
    val changedMask: Int,
    val changedMask1: Int,
    val changedMask2: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Unit> {
    // The 22 captured values are SettingsContent's parameters in its order; the composable call
    // is lowered to the same (Composer, Int) form, which lets invoke replay it with the composer
    // it is handed. The changed and default masks are the compiler's own and are not replayed.
    private val call: @Composable () -> Unit = {
        SettingsContent(status, androidRelease, mainModel, onBack, onProblem, onOpenModels, onOpenPhoneOps, wechatState, wechatBound, onOpenWechat, onOpenAppAccess, onOpenDuringWork, capsuleMode, onOpenCapsule, onOpenNotifications, language, onOpenLanguage, onOpenMemory, onOpenAdvanced, versionName, updateVersion, onOpenAbout)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
