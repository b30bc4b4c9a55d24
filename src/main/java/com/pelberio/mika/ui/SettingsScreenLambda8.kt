/*
 * Captures the arguments of the SettingsScreen variant that takes status, WeChat, capsule,
 * language and component entries, and repeats that call on invoke with the Composer and Int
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
    val `$status`: SystemStatus,
    val `$title`: String,
    val `$subtitle`: String,
    val `$onOpenStatus`: () -> Unit,
    val `$onSelect`: (Any?) -> Unit,
    val `$onOpenProvider`: () -> Unit,
    val `$onOpenWechat`: () -> Unit,
    val `$wechatState`: WechatConnectionState,
    val `$enabled`: Boolean,
    val `$onToggleEnabled`: () -> Unit,
    val `$onConnectWechat`: () -> Unit,
    val `$onOpenCapsule`: () -> Unit,
    val `$capsuleMode`: CapsuleMode,
    val `$onChangeCapsuleMode`: () -> Unit,
    val `$onOpenLanguage`: () -> Unit,
    val `$language`: AppLanguage,
    val `$onChangeLanguage`: () -> Unit,
    val `$onOpenAdvanced`: () -> Unit,
    val `$onOpenAbout`: () -> Unit,
    val `$componentName`: String,
    val `$componentPhone`: String,
    val `$onOpenComponent`: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
    val `$default`: Int
) : Function2<Composer, Int, Unit> {
    // The 22 captured values are SettingsContent's parameters in its order; the composable call
    // is lowered to the same (Composer, Int) form, which lets invoke replay it with the composer
    // it is handed. The $changed and $default masks are the compiler's own and are not replayed.
    private val call: @Composable () -> Unit = {
        SettingsContent(`$status`, `$title`, `$subtitle`, `$onOpenStatus`, `$onSelect`, `$onOpenProvider`, `$onOpenWechat`, `$wechatState`, `$enabled`, `$onToggleEnabled`, `$onConnectWechat`, `$onOpenCapsule`, `$capsuleMode`, `$onChangeCapsuleMode`, `$onOpenLanguage`, `$language`, `$onChangeLanguage`, `$onOpenAdvanced`, `$onOpenAbout`, `$componentName`, `$componentPhone`, `$onOpenComponent`)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
