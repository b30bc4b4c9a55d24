package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons

private const val FILTER_FROM = 8

const val MODEL_PREVIEW = 3

private const val PICK_AT_MOST = 80

/**
 * Models screen entry point: the model setup screen shown as a regular page rather than
 * during onboarding.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore,
    onBack: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) {
    // All of the role/picker/account/IO logic lives in ModelSetupScreen; both back and
    // continue simply leave the page here.
    ModelSetupScreen(store, fullscreen = false, onBack = onBack, onContinue = onBack, onOpenSpeech, onOpenUsage)
}

private val RoleTileShape = RoundedCornerShape(12.dp)

/**
 * Sub-page scaffold used by the Models screen: the page background, a back bar (see [TopBar])
 * and vertically scrollable content below it. The content takes the remaining height via a
 * weight + verticalScroll modifier pair instead of Modifier.fillMax* above verticalScroll.
 */
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    PageBackground {
        // windowInsetsPadding consumes what it applies, so the ime padding only adds the part of
        // the keyboard taller than the navigation bars rather than stacking both.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    // Keeps the content above the on-screen keyboard.
                    .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The bar sits outside the scrolling column, so it stays fixed while the content
            // scrolls.
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // weight(1f) comes before verticalScroll so the scroll viewport is bounded by the
            // height left under the bar. The padding comes after it, so it lies inside the
            // scrolled content and the 24.dp bottom gap only shows at the end of the scroll.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                content = { content() },
            )
        }
    }
}
