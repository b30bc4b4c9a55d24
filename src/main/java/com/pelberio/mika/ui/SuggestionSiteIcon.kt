/*
 * Picks a dropdown suggestion's leading icon from its search flag and host.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.Suggestion
import com.pelberio.mika.ui.theme.MikaIcons

/** 下拉建议行首的小图标：搜索蓝块 / 站点胶囊 / 普通地址球。 */
@Composable
internal fun SuggestionSiteIcon(suggestion: Suggestion, faceFor: (String) -> SiteFace) {
    // Order matters: search wins even when a host is set, a non-search row with a host gets its
    // site tile, and anything else gets the globe.
    when {
        suggestion.search -> SearchMini()
        suggestion.host != null -> {
            val face = faceFor(suggestion.host)
            SiteTile(face, size = 28.dp, shape = MiniShape, initialStyle = InitialSmall)
        }
        else -> SearchMini(MikaIcons.globe)
    }
}
