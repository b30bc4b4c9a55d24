package com.pelberio.mika.ui

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** Decoded site icons, keyed by file path and icon time, kept for the process. */
internal object SiteIcons {
    val cache = IconCache(64)
}

/** A small LRU of decoded icons. */
internal class IconCache(size: Int) {
    private val lru = LruCache<String, ImageBitmap>(size)

    operator fun get(key: String): ImageBitmap? = lru.get(key)

    operator fun set(key: String, value: ImageBitmap) {
        lru.put(key, value)
    }
}

/** The small blue block a search entry starts with; [icon] for a plain address. */
@Composable
internal fun SearchMini(icon: ImageVector = MikaIcons.search) {
    Box(
        Modifier.size(28.dp).background(MikaTheme.colors.accent, MiniShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp)) }
}
