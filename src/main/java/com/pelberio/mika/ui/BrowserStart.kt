package com.pelberio.mika.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.browser.FavoriteSite
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The browser's start page: the address field (a search or an address), the favorite sites (tap
 * opens, long press removes) and the recent pages.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BrowserStart(
    favorites: List<FavoriteSite>,
    recentRows: List<StartPageModel.RecentRow>,
    faceOf: (String) -> SiteFace,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenFavorite: (FavoriteSite) -> Unit,
    onRemoveFavorite: (FavoriteSite) -> Unit,
    onHintUnavailable: () -> Unit,
    onForgetRecent: () -> Unit,
) {
    val c = MikaTheme.colors
    var input by rememberSaveable { mutableStateOf("") }
    // With nothing to pick from, say once how favorites come about.
    LaunchedEffect(favorites.isEmpty() && recentRows.isEmpty()) {
        if (favorites.isEmpty() && recentRows.isEmpty()) onHintUnavailable()
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().testTag("browser-start")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            BarIconButton(icon = MikaIcons.back, label = stringResource(R.string.back), onClick = onBack)
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text(stringResource(R.string.browser_start_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { if (input.isNotBlank()) onSubmit(input.trim()) }),
                modifier = Modifier.weight(1f).testTag("browser-address"),
            )
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
            if (favorites.isNotEmpty()) {
                item(key = "fav-label") {
                    Text(stringResource(R.string.browser_favorites), style = MikaType.hint, color = c.ink3, modifier = Modifier.padding(vertical = 8.dp))
                }
                item(key = "favs") {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(favorites, key = { it.host }) { fav ->
                            val face = faceOf(fav.host)
                            Column(
                                Modifier
                                    .width(64.dp)
                                    .combinedClickable(onClick = { onOpenFavorite(fav) }, onLongClick = { onRemoveFavorite(fav) })
                                    .testTag("browser-favorite"),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                SiteTile(face, size = 44.dp, shape = MiniShape, initialStyle = InitialSmall)
                                Text(face.name, style = MikaType.caption, color = c.ink2, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                    }
                }
            }
            if (recentRows.isNotEmpty()) {
                item(key = "recent-label") {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                        Text(stringResource(R.string.browser_recent), style = MikaType.hint, color = c.ink3, modifier = Modifier.weight(1f))
                        TextButton(onClick = onForgetRecent) { Text(stringResource(R.string.browser_recent_clear)) }
                    }
                }
                item(key = "recent") {
                    GroupCard {
                        recentRows.forEachIndexed { i, row ->
                            ListRow(
                                null, title = row.name, subtitle = row.item.url, first = i == 0,
                                onClick = { onOpenUrl(row.item.url) },
                                trailing = { RecentSiteIcon(row.item, faceOf) },
                            )
                        }
                    }
                }
            }
        }
    }
}
