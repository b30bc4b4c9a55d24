package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

/**
 * サンドボックスのネットワーク許可を切り替える行末スイッチ。
 * [networkAllowed] を表示し、変更は [onNetworkChange] で呼び出し元に委ねる。
 */
internal class AdvancedSectionSwitchRow(private val networkAllowed: Boolean, private val onNetworkChange: (Boolean) -> Unit): Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int
    ) {
        p0.apply {
            sourceInformation(p1, "C159@6965L80:AdvancedSection.kt#ckisj")
            // When p2 masked with 0x11 equals 16 and the composer reports skipping, the whole
            // group is skipped and the switch keeps its last output.
            if (p2 and 0x11 == 16 && p1.skipping) {
                p1.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(
                    -1748001651,
                    p2,
                    -1,
                    "com.pelberio.mika.ui.AdvancedSection.<anonymous>.<anonymous> (AdvancedSection.kt:159)",
                )
                // enabled is always false, so this switch only shows networkAllowed;
                // onNetworkChange is passed on but cannot fire from user input here.
                MikaSwitch(
                    checked = networkAllowed,
                    onCheckedChange = onNetworkChange,
                    modifier = Modifier.testTag("sandbox-network"),
                    enabled = false,
                    composer = p1,
                    changed = 384,
                    maskSpec = 8,
                )
                if (isTraceInProgress()) traceEventEnd()
            }
        }
    }
}
