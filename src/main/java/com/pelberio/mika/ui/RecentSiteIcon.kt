/*
 * Chooses a recent-task row's leading icon: the search block, or a 28 dp tile built from the
 * host's site face.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.SiteFace

/** 最近任务行首的小图标：站点胶囊或搜索蓝块。 */
@Composable
internal fun RecentSiteIcon(item: RecentItem, faceFor: (String) -> SiteFace) {
    // Search items, and items without a host, both fall back to the search block.
    if (item.search || item.host == null) {
        SearchMini()
    } else {
        val face = faceFor(item.host)
        SiteTile(face, size = 28.dp, shape = MiniShape, initialStyle = InitialSmall)
    }
}
