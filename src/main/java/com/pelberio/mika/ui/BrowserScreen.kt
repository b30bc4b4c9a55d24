/*
 * Renders the in-app browser: a start page when no page is open, otherwise a page bar, an embedded
 * PageFrame view, the page-ask overlay and bar, a toolbar and an optional more sheet, with the
 * page's JavaScript dialog drawn on top in either case. Screen state is collected from UserBrowser
 * flows, and user actions call back into the browser; a String returned by calls passed to
 * ?.let(toast) is a notice shown as a toast. One host is created per composition, opened in a
 * DisposableEffect, handed the PageFrame through setContainer and disposed when the screen leaves
 * composition.
 */
package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserFavorites
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.SiteLooks
import com.pelberio.mika.browser.StartPageModel
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground

/**
 * The browser surface. All session state lives in [browser]; only the
 * more-sheet flag is kept here. While a page is open, back stays inside the
 * browser.
 */
@Composable
fun BrowserScreen(browser: UserBrowser, onBack: () -> Unit) {
    // Each collected flow recomposes the screen when it emits; a null page selects the start-page
    // branch below.
    val page by browser.page.collectAsState()
    val dialog by browser.dialog.collectAsState()
    val notice by browser.notice.collectAsState()
    val sites by browser.sites.entries.collectAsState()
    val recent by browser.recent.entries.collectAsState()
    val favoriteEdits by browser.favorites.edits.collectAsState()
    val looks by browser.looks.entries.collectAsState()
    val context = LocalContext.current
    // Keyed on context so the chain walk runs once per context; the result is null when the screen
    // sits under a non-activity context.
    val activity = remember(context) { context.findActivity() }
    // rememberSaveable keeps the sheet flag across activity recreation, unlike the plain remember
    // calls around it.
    var moreOpen by rememberSaveable { mutableStateOf(false) }

    // Rebuilt on every recomposition, so it always reads the latest looks, with browser.looks::get
    // passed as the lookup.
    val faceOf = { host: String -> SiteLooks.faceOf(host, looks, browser.looks::get) }
    // Recombined only when the favorite edits or the site list change.
    val favorites = remember(favoriteEdits, sites) {
        BrowserFavorites.combine(favoriteEdits, sites)
    }
    // Keyed on looks as well as recent because row names come from faceOf, which reads looks;
    // without that key the names would go stale after a looks update.
    val recentRows = remember(recent, looks) {
        StartPageModel.recentRows(recent) { faceOf(it).name }
    }
    val toast: (String) -> Unit = { text ->
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
    // Scoped to the composition: cancelled when the browser leaves.
    val scope = rememberCoroutineScope()
    // Created once per browser, given the application context rather than the screen context, and
    // the composition scope, so its coroutines end when the screen is left.
    val pageChat = remember(browser) {
        PageChat(context.applicationContext, browser, scope)
    }
    // The page chat follows the current URL.
    val url = page?.url
    // Restarts for each distinct URL, including null on return to the start page, so onPage sees
    // every change once.
    LaunchedEffect(url) { pageChat.onPage(url) }

    // One stable host for this composition.
    val place = remember(browser, activity) {
        // Falls back to the application context when no activity is found; the remember keys keep
        // the same host across recompositions.
        browser.newHost(activity ?: context.applicationContext)
    }
    // The host is opened while this screen is composed; ON_START reports a
    // return to it ([UserBrowser.hostStarted]).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // If any key changes, onDispose runs for the old host before the effect opens the new one.
    DisposableEffect(browser, place, lifecycle) {
        browser.openHost(place)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) browser.hostStarted(place)
        }
        lifecycle.addObserver(observer)
        // The observer is removed before the host is disposed, so no ON_START can reach a disposed
        // host.
        onDispose {
            lifecycle.removeObserver(observer)
            browser.disposeHost(place, activity)
        }
    }

    // While a page is open, back goes to the browser.
    BackHandler(enabled = page != null) { browser.systemBack() }

    // A null notice does nothing; a non-null one is toasted once per distinct value and then
    // reported back through noticeShown.
    LaunchedEffect(notice) {
        notice?.let {
            toast(it)
            browser.noticeShown()
        }
    }

    PageBackground {
        // Copied to a local so the null check smart-casts; the delegated page property cannot be
        // smart-cast.
        val current = page
        if (current == null) {
            // The start page always opens with the more sheet closed.
            LaunchedEffect(Unit) { moreOpen = false }
            BrowserStart(
                favorites = favorites,
                recentRows = recentRows,
                faceOf = faceOf,
                onBack = onBack,
                onSubmit = { input -> browser.submit(input)?.let(toast) },
                onOpenUrl = { url -> browser.open(url)?.let(toast) },
                onOpenFavorite = { favorite ->
                    browser.openFavorite(favorite)?.let(toast)
                },
                onRemoveFavorite = { favorite ->
                    browser.favorites.remove(favorite.host)
                    toast(
                        tr(
                            R.string.browser_removed,
                            faceOf(favorite.host).name,
                        ),
                    )
                },
                onHintUnavailable = { toast(BROWSER_ADD_HINT) },
                onForgetRecent = browser.recent::clear,
            )
        } else {
            // Null when the URL yields no host; site and the favorite state then fall back to null
            // and false.
            val host = WebUrlPolicy.host(current.url)
            // The banner shows only on a sign-in page whose site is not yet recorded as logged in
            // by the site list.
            val showLoginBanner = current.loginFor != null &&
                !BrowserFavorites.loggedIn(sites, current.loginFor)
            val site = host?.let(faceOf)
            Column(Modifier.fillMaxSize()) {
                BrowserPageBar(
                    page = current,
                    face = site,
                    onClose = browser::backToStart,
                    onSubmit = { input -> browser.submit(input)?.let(toast) },
                    onReload = browser::reload,
                    onStop = browser::stop,
                )
                if (showLoginBanner) {
                    LoginBanner(current.desktop, onDone = browser::finishSignIn)
                }
                // weight(1f) gives the page frame whatever height the bars above and below leave.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The factory runs once per view instance and registers the new frame as the
                    // host's container; onRelease clears it again.
                    AndroidView(
                        factory = { ctx ->
                            PageFrame(
                                ctx,
                                onSlack = pageChat::close,
                                onReadSelection = { done ->
                                    browser.readSelection { text ->
                                        done()
                                        // done() is called before the text is handled; a null
                                        // selection asks nothing.
                                        text?.let { pageChat.askAbout(it) }
                                    }
                                },
                            ).also { frame ->
                                browser.setContainer(place, frame)
                            }
                        },
                        modifier = Modifier.fillMaxSize().testTag("browser-page"),
                        // Detach the frame from the host once the view is released.
                        onRelease = { browser.setContainer(place, null) },
                    )
                    // Falls back to the raw URL as the label when there is no host face.
                    PageAskOverlay(pageChat, site?.name ?: current.url, current.title)
                }
                // The ask bar is hidden while a sign-in page is open.
                if (pageChat.mode == PageAskMode.Bar && current.loginFor == null) {
                    // Keeps the ask bar above the keyboard.
                    PageAskBar(pageChat, Modifier.imePadding())
                }
                BrowserToolbar(
                    page = current,
                    onBackPage = browser::back,
                    onForward = browser::forward,
                    onHome = browser::backToStart,
                    onShare = {
                        share(context, current.url, current.title.orEmpty())?.let(toast)
                    },
                    onMore = { moreOpen = true },
                )
            }
            if (moreOpen) {
                // favoriteNow is computed at composition, so the toggle below chooses add or
                // remove from the state shown when the sheet was drawn.
                val favoriteNow = host?.let { saved ->
                    BrowserFavorites.contains(favorites, saved)
                } ?: false
                BrowserMoreSheet(
                    face = host?.let(faceOf),
                    host = host,
                    favorite = favoriteNow,
                    desktop = current.desktop,
                    onDismiss = { moreOpen = false },
                    onReload = browser::reload,
                    onCopy = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(
                            ClipData.newPlainText(
                                current.title?.ifBlank { null } ?: current.url,
                                current.url,
                            ),
                        )
                        toast(tr(R.string.browser_link_copied))
                    },
                    onOpenOutside = {
                        openOutside(context, current.url)?.let(toast)
                    },
                    onToggleFavorite = {
                        host?.let { saved ->
                            if (favoriteNow) {
                                browser.favorites.remove(saved)
                                toast(tr(R.string.browser_unfavorited))
                            } else {
                                browser.favorites.add(saved)
                                toast(tr(R.string.browser_favorited))
                            }
                        }
                    },
                    onToggleDesktop = {
                        browser.setDesktop(!current.desktop)
                        toast(
                            if (current.desktop) {
                                // current.desktop is the value captured before setDesktop flips
                                // it, so a page that was desktop (true) announces the switch to
                                // mobile.
                                tr(R.string.browser_switched_mobile)
                            } else {
                                tr(R.string.browser_switched_desktop)
                            },
                        )
                    },
                )
            }
        }
    }

    // The page's JavaScript dialog, shown over the start page as well as a page.
    dialog?.let { request ->
        val prompt = remember(request) { mutableStateOf(request.defaultText ?: "") }
        // A beforeunload request changes the title, may add a default body and changes the confirm
        // label.
        val leaving = request.kind == "beforeunload"
        MikaDialog(
            onDismissRequest = { browser.answerDialog(false, null) },
            title = {
                Text(
                    if (leaving) tr(R.string.browser_leave_q)
                    else tr(R.string.browser_page_says),
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The page's message wins; only a blank beforeunload message falls back to the
                    // built-in body.
                    if (request.message.isNotBlank()) Text(request.message)
                    if (leaving && request.message.isBlank()) {
                        Text(tr(R.string.browser_leave_body))
                    }
                    // Only prompts get an input field, seeded from defaultText or empty; its text
                    // goes back on confirm, and every other kind answers with null.
                    if (request.kind == "prompt") {
                        TextField(
                            value = prompt.value,
                            onValueChange = { prompt.value = it },
                            singleLine = true,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        browser.answerDialog(
                            true,
                            if (request.kind == "prompt") prompt.value else null,
                        )
                    },
                ) {
                    DialogConfirmLabel(leaving)
                }
            },
            dismissButton = if (request.kind != "alert") {
                {
                    // Alerts get no cancel button, but dismissing the dialog still answers false
                    // through onDismissRequest.
                    TextButton(onClick = { browser.answerDialog(false, null) }) {
                        DialogCancelLabel()
                    }
                }
            } else {
                null
            },
        )
    }
}

/** Walks the context chain to the host [android.app.Activity]; null under an
 *  application context. */
fun android.content.Context.findActivity(): android.app.Activity? {
    // Unwraps ContextWrapper layers until it finds an Activity; a ContextThemeWrapper around an
    // Activity resolves to that Activity, while the application context ends the walk and gives
    // null.
    var current = this
    while (current is android.content.ContextWrapper) {
        if (current is android.app.Activity) return current
        current = current.baseContext
    }
    return null
}

/** The system share sheet. Null on success, a notice on failure. */
private fun share(
    context: android.content.Context,
    url: String,
    title: String,
): String? = try {
    // Sends the URL as plain text; the title is added as subject and title only when it is not
    // blank.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    if (title.isNotBlank()) {
        intent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TITLE, title)
    }
    // A null chooser title leaves the system default; only ActivityNotFoundException is turned
    // into a notice.
    context.startActivity(Intent.createChooser(intent, null))
    null
} catch (e: ActivityNotFoundException) {
    tr(R.string.browser_no_share_app)
}

/**
 * Opens the URL in another app through ACTION_VIEW with the BROWSABLE category; returns null on
 * success, or a notice when no activity can take the intent.
 */
private fun openOutside(context: android.content.Context, url: String): String? = try {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
    )
    null
} catch (e: ActivityNotFoundException) {
    tr(R.string.browser_no_other_browser)
}
