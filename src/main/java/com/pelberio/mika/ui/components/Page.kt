/*
 * Lays out an in-app page as a background, a fixed top bar with a back action, and one scrolling
 * content column below it. The outer column fills the screen, and the inner one takes the
 * remaining height, so only the content scrolls while the bar stays put. Callers supply the
 * column's children, framed by fixed top and bottom spacers.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSpace

/**
 * 屏内页脚手架：TopBar 固定在顶部 + 下方内容区整体滚动。
 * 顶栏返回图标与文字使用 MikaIcons.back 与 R.string.back。
 * 内容区自带导航栏内边距，各页无需再各自加底部间距。
 */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground(modifier) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // Weight bounds the height before verticalScroll, giving the scroll a finite viewport.
            // The inset and page padding come after it, so they apply inside the scrolling content
            // and move with it rather than shrinking the viewport.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = MikaSpace.page),
            ) {
                Spacer(Modifier.height(MikaSpace.s4))
                content()
                // Extra room after the last child, added to the navigation-bar inset, so the end
                // of the scroll does not sit flush against the bottom edge.
                Spacer(Modifier.height(MikaSpace.s24))
            }
        }
    }
}
