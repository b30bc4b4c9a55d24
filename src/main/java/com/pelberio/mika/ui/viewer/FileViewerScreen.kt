package com.pelberio.mika.ui.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelberio.mika.R
import com.pelberio.mika.ui.MarkdownText
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * The built-in file viewer. One screen dispatches on [ViewerKind]; `null` (a kind
 * that can't render) shows an open-elsewhere fallback rather than an empty page.
 *
 * Every reader works from the content `Uri` the caller granted.
 */
@Composable
fun FileViewerScreen(
    uri: Uri,
    name: String,
    kind: ViewerKind?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the callback keeps one identity across recompositions, and is rebuilt only
    // when context, uri or name change.
    val openElsewhere = remember(context, uri, name) { { FileViewer.openElsewhere(context, uri, name) } }
    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                title = name,
                left = MikaIcons.back,
                onLeft = onBack,
                leftLabel = stringResource(R.string.back),
                right = { fileViewerActions(context, uri, name, openElsewhere) },
            )
            Box(
                // The body takes the height left under the TopBar.
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds(),
            ) {
                when (kind) {
                    // PDF renders lazily and manages its own loading, so it skips
                    // LoadedView's blocking-load gate.
                    ViewerKind.Pdf -> PdfView(uri, openElsewhere)
                    // No read is attempted for an unknown kind.
                    null -> Failure(stringResource(R.string.viewer_unsupported), openElsewhere, Modifier.testTag("viewer.unsupported"))
                    else -> LoadedView(uri, kind, openElsewhere)
                }
            }
        }
    }
}

/** Opens + decodes off the main thread, then swaps in the kind-specific reader. */
@Composable
private fun LoadedView(uri: Uri, kind: ViewerKind, openElsewhere: () -> Unit) {
    val context = LocalContext.current
    // null means still loading. runCatching turns any exception from load, including a null
    // stream, into a failed Result, which shows the read-error view.
    val loaded by produceState<Result<Loaded>?>(null, uri, kind) {
        value = withContext(Dispatchers.IO) { runCatching { load(context, uri, kind) } }
    }
    when (val result = loaded) {
        null -> Loading()
        else -> result.fold(
            onSuccess = { value ->
                when (value) {
                    is Loaded.Text -> if (kind == ViewerKind.Markdown) MarkdownView(value) else PlainTextView(value)
                    is Loaded.Html -> HtmlView(value.html)
                    is Loaded.Picture -> PictureView(value.bitmap)
                }
            },
            onFailure = { Failure(stringResource(R.string.viewer_read_error), openElsewhere) },
        )
    }
}

/** Longest side, in pixels, an image is decoded at. */
private const val IMAGE_MAX_SIDE = 4096

/** Text truncated past this (bytes) to keep one tap from loading a huge file. */
private const val TEXT_CAP = 1_048_576

/** Plain-file lines per chunk of the text list. */
private const val LINES_PER_CHUNK = 200

private fun load(context: Context, uri: Uri, kind: ViewerKind): Loaded = when (kind) {
    // Unlike the text branch, HTML is read whole with no TEXT_CAP limit.
    ViewerKind.Html -> Loaded.Html(open(context, uri).use { it.readBytes() }.let { String(it, Charsets.UTF_8) })
    ViewerKind.Image -> Loaded.Picture(
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            // Downscale anything whose longest side exceeds IMAGE_MAX_SIDE, keeping the aspect ratio.
            val longest = maxOf(info.size.width, info.size.height)
            // Images whose longest side is 4096 or less decode at full size.
            if (longest > IMAGE_MAX_SIDE) {
                // Example: an 8000×6000 image gives f = 0.512 and a 4096×3072 target.
                // coerceAtLeast(1) keeps a very thin image, such as 10000×1, from rounding one
                // side to 0.
                val f = IMAGE_MAX_SIDE.toFloat() / longest
                decoder.setTargetSize(
                    (info.size.width * f).roundToInt().coerceAtLeast(1),
                    (info.size.height * f).roundToInt().coerceAtLeast(1),
                )
            }
        },
    )
    else -> {
        // Read at most TEXT_CAP + 1 bytes: the extra byte tells a truncated file from
        // one that is exactly at the cap, without reading the whole payload.
        val bytes = open(context, uri).use { input ->
            val buf = ByteArray(TEXT_CAP + 1)
            var filled = 0
            // The read loop keeps going because one read may return fewer bytes than asked for. It
            // stops when the buffer is full or at end of stream. Example: a 1,048,576-byte file
            // stops at end of stream with filled = 1,048,576, while any larger file fills all
            // 1,048,577 bytes.
            while (filled < buf.size) {
                val n = input.read(buf, filled, buf.size - filled)
                if (n < 0) break
                filled += n
            }
            // Trims the buffer to the bytes actually read, so short files don't carry trailing
            // zeros.
            buf.copyOf(filled)
        }
        // This is true only when the extra byte past TEXT_CAP was actually read, so a file of
        // exactly TEXT_CAP bytes is not flagged.
        val truncated = bytes.size > TEXT_CAP
        // Only the first TEXT_CAP bytes are decoded, and a leading U+FEFF byte-order mark is
        // dropped so it doesn't show as the first character.
        val text = String(bytes, 0, bytes.size.coerceAtMost(TEXT_CAP), Charsets.UTF_8).removePrefix("\uFEFF")
        Loaded.Text(text, truncated)
    }
}

/**
 * checkNotNull throws IllegalStateException when the resolver returns null, which LoadedView turns
 * into the read-error view.
 */
private fun open(context: Context, uri: Uri) = checkNotNull(context.contentResolver.openInputStream(uri)) { "打不开 $uri" }

/**
 * A plain file, drawn as a selectable [SelectionContainer] across
 * [LINES_PER_CHUNK]-line chunks.
 */
@Composable
private fun PlainTextView(l: Loaded.Text) {
    val c = MikaTheme.colors
    // Split at line boundaries (so no line breaks across chunks) and join each group.
    val chunks = remember(l.text) { l.text.lines().chunked(LINES_PER_CHUNK).map { it.joinToString("\n") } }
    // Wrapping the whole list makes text in every chunk selectable.
    SelectionContainer {
        LazyColumn(
            Modifier.fillMaxSize().testTag("viewer.text"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
        ) {
            // The truncation note is the first item, so it sits above the text.
            if (l.truncated) item { TruncatedNote() }
            itemsIndexed(chunks) { _, chunk ->
                Text(
                    chunk,
                    style = MonoText,
                    color = c.ink2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The trailing spacer lets the last line scroll clear of the navigation bar while the
            // list itself still draws under it.
            item { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }
        }
    }
}

@Composable
private fun TruncatedNote(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.viewer_truncated),
        modifier = modifier,
        color = MikaTheme.colors.ink3,
        style = MikaType.caption,
    )
}

/** Rendered Markdown via [MarkdownText]. */
@Composable
private fun MarkdownView(l: Loaded.Text) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .testTag("viewer.markdown"),
    ) {
        // The truncation note sits above the rendered Markdown.
        if (l.truncated) TruncatedNote(Modifier.padding(bottom = 12.dp))
        MarkdownText(l.text, MikaType.body)
    }
}

/** Local HTML in an in-app WebView with JavaScript and DOM storage enabled. */
@Composable
private fun HtmlView(html: String) {
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // Pages without their own background render on white regardless of the app theme.
                setBackgroundColor(android.graphics.Color.WHITE)
                // The encoding matches the UTF-8 decoding done in load.
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("viewer.html"),
        // Destroy the WebView when it leaves the composition so a page can't keep running JS.
        onRelease = { it.destroy() },
    )
}

/** A decoded image fit to the screen, with pinch-zoom/pan and a double-tap zoom toggle. */
@Composable
private fun PictureView(bitmap: Bitmap) {
    val zoom = remember { Zoom() }
    // The bitmap is converted once per bitmap, not on every recomposition.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    Image(
        bitmap = image,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("viewer.image")
            .pointerInput(zoom) { detectTapGestures(onDoubleTap = { zoom.toggle() }) }
            .zoomable(zoom, panWithOneFinger = true),
        contentScale = ContentScale.Fit,
    )
}

/** Opens the PDF once and owns its [PdfDoc] (closed when this leaves), then lays it out. */
@Composable
private fun PdfView(uri: Uri, openElsewhere: () -> Unit) {
    val context = LocalContext.current
    val doc by produceState<Result<PdfDoc>?>(null, uri) {
        val opened = withContext(Dispatchers.IO) { openPdfDoc(context, uri) }
        // Publish first so the pages can show while the document is held open below.
        value = opened
        // The coroutine stays suspended until the state leaves composition or uri changes, so
        // finally closes the document exactly then. It closes only if the open succeeded.
        try {
            awaitCancellation()
        } finally {
            opened.getOrNull()?.close()
        }
    }
    when (val result = doc) {
        null -> Loading()
        else -> result.fold(
            onSuccess = { PdfPages(it) },
            onFailure = { Failure(stringResource(R.string.viewer_read_error), openElsewhere) },
        )
    }
}

/** The page column — each page its recorded aspect ratio so layout never shifts as
 *  bitmaps stream in, pinch-zoom, and a floating `X / N` page indicator. */
@Composable
private fun PdfPages(doc: PdfDoc) {
    val c = MikaTheme.colors
    val list = rememberLazyListState()
    val zoom = remember { Zoom() }
    // derivedStateOf recomposes the indicator only when the page index changes, not on every
    // scroll frame.
    val current by remember(list) { derivedStateOf { currentPage(list) } }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            // Zoom+pan the whole document canvas; only the list translates, the indicator stays put.
            modifier = Modifier
                .fillMaxSize()
                .testTag("viewer.pdf")
                .zoomable(zoom, panWithOneFinger = false),
            state = list,
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 64.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            itemsIndexed(doc.sizes) { index, size -> PdfPage(doc, index, size) }
        }
        // An empty document shows no indicator rather than "1 / 0".
        if (doc.sizes.isNotEmpty()) {
            // current is 0-based; the label is 1-based.
            val pageLabel = "${current + 1} / ${doc.sizes.size}"
            Text(
                pageLabel,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = 12.dp)
                    .background(c.ink.copy(alpha = 0.72f), MikaShapes.pill)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = c.bg,
                style = MikaType.label,
            )
        }
    }
}

/** 0-based page under the viewport centre — the last visible item whose top is at or
 *  above the centre, falling back to the first visible item when there is none.
 */
private fun currentPage(list: LazyListState): Int {
    val layout = list.layoutInfo
    // Item offsets and these viewport offsets share the list's layout coordinates, so they compare
    // directly.
    val centre = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
    // Example: with centre 1000 and visible tops at -300 (page 4), 700 (page 5) and 1800 (page 6),
    // the result is page 5.
    return layout.visibleItemsInfo.lastOrNull { it.offset <= centre }?.index ?: list.firstVisibleItemIndex
}

/** One page: a white box at the page's aspect ratio until its bitmap, rendered at the
 *  measured width, lands. */
@Composable
private fun PdfPage(doc: PdfDoc, index: Int, size: IntSize) {
    val c = MikaTheme.colors
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .aspectRatio(size.width.toFloat() / size.height.coerceAtLeast(1), matchHeightConstraintsFirst = false)
            .background(Color.White)
            .border(0.5.dp, c.edge),
    ) {
        val widthPx = constraints.maxWidth
        // Keyed on widthPx, so a new measured width, for example after rotation, renders the page
        // again at that width.
        val bitmap by produceState<Bitmap?>(null, doc, index, widthPx) {
            value = renderPdfPage(doc, index, widthPx)
        }
        bitmap?.let {
            val image = remember(it) { it.asImageBitmap() }
            Image(
                bitmap = image,
                contentDescription = stringResource(R.string.viewer_page, index + 1),
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Pinch-zoom + pan driven by [zoom], applied through `graphicsLayer`.
 *
 * [panWithOneFinger]: whether a single finger pans; images pass `true`, the PDF list
 * passes `false`.
 */
private fun Modifier.zoomable(zoom: Zoom, panWithOneFinger: Boolean): Modifier = this
    .pointerInput(zoom) {
        // Each gesture, from first touch down to all pointers up, is handled as one call.
        awaitEachGesture { handleZoomGesture(zoom, panWithOneFinger) }
    }
    .graphicsLayer {
        scaleX = zoom.scale
        scaleY = zoom.scale
        translationX = zoom.offset.x
        translationY = zoom.offset.y
    }

@Composable
private fun Loading() {
    Box(Modifier.fillMaxSize().testTag("viewer.loading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = MikaTheme.colors.accent,
            strokeWidth = 2.5.dp,
        )
    }
}

@Composable
private fun Failure(message: String, openElsewhere: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            message,
            color = MikaTheme.colors.ink2,
            textAlign = TextAlign.Center,
            style = MikaType.body,
        )
        MikaButton(
            text = stringResource(R.string.viewer_open_elsewhere),
            onClick = openElsewhere,
            kind = ButtonKind.Secondary,
            size = ButtonSize.Medium,
        )
    }
}

private val MonoText = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 12.5.sp,
    lineHeight = 18.sp,
)

private sealed interface Loaded {
    /** @param truncated 内容是否被截断。 */
    data class Text(val text: String, val truncated: Boolean) : Loaded

    /**
     * Not a data class, so equality is by reference, not by bitmap contents.
     */
    class Picture(val bitmap: Bitmap) : Loaded

    data class Html(val html: String) : Loaded
}
