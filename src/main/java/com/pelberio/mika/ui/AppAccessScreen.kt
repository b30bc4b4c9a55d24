/*
 * Renders a settings page where the user allows or blocks each launchable app, with apps grouped
 * by the category recorded in the app's access store. The app list is loaded once when the screen
 * is entered. Allowed and blocked state and the classifications come from the store's state flow,
 * and every write goes through a local save helper that turns a thrown error into an on-screen
 * message. A refresh reloads the list and can send apps that lack a classification to a
 * model-backed classifier in batches, saving each batch as it finishes. Local flags drive three
 * dialogs: confirming classification, blocking finance apps, and choosing a category by hand.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.launchableApps
import com.pelberio.mika.core.access.AppCategory
import com.pelberio.mika.core.access.AppClassification
import com.pelberio.mika.core.access.AppClassifier
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.ToggleRow
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps each category to its string resource. Because the when is used as an expression, adding an
 * AppCategory entry without a branch here stops compilation.
 */
@Composable
private fun AppCategory.title(): String = stringResource(
    when (this) {
        AppCategory.Finance -> R.string.appaccess_category_finance
        AppCategory.Social -> R.string.appaccess_category_social
        AppCategory.Game -> R.string.appaccess_category_game
        AppCategory.Shopping -> R.string.appaccess_category_shopping
        AppCategory.Productivity -> R.string.appaccess_category_productivity
        AppCategory.Media -> R.string.appaccess_category_media
        AppCategory.Other -> R.string.appaccess_category_other
        AppCategory.Unknown -> R.string.appaccess_category_unknown
    }
)

/**
 * Builds an English language name from the locale. A Hant script, or zh with country TW, HK or MO,
 * gives "Traditional Chinese", so zh-TW with no script still matches. Any other zh gives
 * "Simplified Chinese", and fr-FR gives "French".
 */
private fun classifierLanguage(locale: Locale): String =
    if (locale.script == "Hant" || (locale.language == "zh" && locale.country in setOf("TW", "HK", "MO"))) "Traditional Chinese"
    else if (locale.language == "zh") "Simplified Chinese" else locale.getDisplayLanguage(Locale.ENGLISH)

/** A failure shown on the page: a message id and, when there is one, the exception's detail. */
private data class Failure(@androidx.annotation.StringRes val message: Int, val detail: String? = null)

/**
 * With classifyApps false, refresh only reloads the list and the classification dialog never
 * opens.
 */
@Composable
fun AppAccessScreen(
    onBack: () -> Unit,
    /** Whether apps may be classified with a model. */
    classifyApps: Boolean = true,
) {
    // The cast throws ClassCastException if the application object is not a MikaApp.
    val app = LocalContext.current.applicationContext as MikaApp
    val store = app.appAccess
    // a11yState is the snapshot used for drawing and recomposes on each store emission, while
    // refresh reads store.current() to see writes made during the same coroutine.
    val a11yState by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Language passed to the classifier.
    val language = classifierLanguage(LocalConfiguration.current.locales[0])
    // Each pair is (package name, label), and the package name is the key into classifications and
    // blocked.
    var apps by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Message id plus optional exception detail.
    var failure by remember { mutableStateOf<Failure?>(null) }
    var confirmClassify by remember { mutableStateOf(false) }
    var showRecommend by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<String?>(null) }
    // Keeps the handle from protectUi() open while the screen is in composition, and closes it
    // when the screen leaves or store changes.
    DisposableEffect(store) { val p = store.protectUi(); onDispose { p.close() } }

    // Runs a store write, reporting a failure as appaccess_error_save.
    fun save(action: () -> Unit) {
        // Errors are not retried; the new failure replaces any message shown before.
        runCatching(action).onFailure { failure = Failure(R.string.appaccess_error_save, it.message) }
    }

    // Loads launchable apps on the IO dispatcher.
    suspend fun loadApps() {
        // Only the package lookup runs on IO. The assignment to apps happens after withContext
        // returns, in the caller's context.
        apps = withContext(Dispatchers.IO) { launchableApps(app.packageManager, app.packageName) }
    }

    // Reloads the app list and, if allowed, classifies apps without a category in batches of 30.
    suspend fun refresh(autoClassify: Boolean) {
        // Clearing failure here hides a stale message, and loading disables the refresh button
        // until finally resets it.
        loading = true; failure = null
        try {
            loadApps()
            if (autoClassify && classifyApps) {
                // Reads the store directly rather than a11yState, so batches saved earlier in this
                // same call are not seen as pending.
                val latest = store.current()
                // Early returns inside try still run finally, so loading is always cleared.
                if (!latest.available) return
                val pending = apps.filter { latest.classifications[it.first] == null }
                if (pending.isEmpty()) return
                // Prefers the Light model and falls back to Main. If neither exists, a no-model
                // failure is shown and nothing is classified.
                val model = app.providers.modelFor(ModelRole.Light) ?: app.providers.modelFor(ModelRole.Main) ?: run {
                    failure = Failure(R.string.appaccess_error_no_model); return
                }
                // The Main model is passed separately and may be null.
                val classifier = AppClassifier(model, app.providers.modelFor(ModelRole.Main), language)
                // 65 pending apps give batches of 30, 30 and 5. Each batch is saved before the
                // next starts, so earlier results persist if a later batch throws.
                for (batch in pending.chunked(30)) {
                    val result = withContext(Dispatchers.IO) { classifier.classify(batch) }
                    // Apps the classifier left out are stored as Unknown, which gives them a
                    // classification, so later refreshes no longer treat them as pending.
                    save { store.classify(batch.associate { it.first to (result[it.first] ?: AppClassification(AppCategory.Unknown)) }) }
                }
            }
        } catch (e: CancellationException) {
            // On the JVM, kotlinx's CancellationException is this same class. Rethrowing it lets
            // leaving the screen stop the work instead of showing a refresh error.
            throw e
        } catch (e: Exception) {
            failure = Failure(R.string.appaccess_error_refresh, e.message)
        } finally { loading = false }
    }

    // Finance apps that are still allowed. This is recomputed on each recomposition, so it shrinks
    // as soon as blocks reach a11yState.
    val recommended = apps.filter { (packageName, _) ->
        a11yState.classifications[packageName]?.category == AppCategory.Finance &&
            packageName !in a11yState.blocked
    }
    // Runs once per entry into composition and only loads the list, with no classification. It is
    // cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        try {
            loadApps()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = Failure(R.string.appaccess_error_load, e.message)
        }
    }

    PageScaffold(stringResource(R.string.appaccess_title), onBack) {
        Text(stringResource(R.string.appaccess_intro))
        Text(stringResource(R.string.appaccess_privacy))
        // The exception detail, if any, follows the translated message.
        failure?.let { f ->
            val detail = f.detail?.takeIf { it.isNotBlank() }
            // A blank detail is dropped, so only the translated message shows.
            Text(
                if (detail == null) stringResource(f.message) else stringResource(f.message) + " — " + detail,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // When the store is unavailable, only the reset action is offered. return@PageScaffold
        // skips the rest of the page body, but the dialogs below are still composed.
        if (!a11yState.available) {
            Text(stringResource(R.string.appaccess_unavailable))
            TextButton(onClick = { save { store.reset() } }) { Text(stringResource(R.string.appaccess_reset)) }
            return@PageScaffold
        }
        OutlinedTextField(search, { search = it }, label = { Text(stringResource(R.string.appaccess_search)) }, singleLine = true)
        // Extra taps are ignored while loading. If classification is allowed and some listed app
        // has no classification, the user is asked first; otherwise refresh starts right away.
        TextButton(onClick = {
            if (!loading) {
                val pending = apps.filter { a11yState.classifications[it.first] == null }
                if (classifyApps && pending.isNotEmpty()) confirmClassify = true
                else scope.launch { refresh(true) }
            }
        }, enabled = !loading) { Text(stringResource(if (loading) R.string.appaccess_loading else R.string.appaccess_refresh)) }
        // The label shows how many finance apps could be blocked.
        TextButton(onClick = { showRecommend = true }) { Text(stringResource(R.string.appaccess_recommend_finance_count, recommended.size)) }
        TextButton(onClick = { save { store.allowAll() } }) { Text(stringResource(R.string.appaccess_allow_all)) }

        // Groups are drawn in enum order, and apps with no classification fall under Unknown. The
        // search is case-insensitive on package name or label, and an empty search matches every
        // app, since contains("") is true.
        AppCategory.entries.forEach { category ->
            val rows = apps.filter { (packageName, label) ->
                (a11yState.classifications[packageName]?.category ?: AppCategory.Unknown) == category &&
                        (packageName.contains(search, true) || label.contains(search, true))
            }
            // Categories with no matching apps get no label or card.
            if (rows.isEmpty()) return@forEach
            GroupLabel("${category.title()} · ${rows.size}")
            // Game and Social apps get a one-line risk note.
            if (category == AppCategory.Game || category == AppCategory.Social) {
                Text(
                    stringResource(R.string.appaccess_risk_note),
                )
            }
            GroupCard {
                rows.forEach { (packageName, label) ->
                    val classification = a11yState.classifications[packageName]
                    var labelLine = label
                    // Unknown entries show their note, or a hint when there is none.
                    val note = if (classification?.category == AppCategory.Unknown) classification.reason else ""
                    if (note.isNotBlank()) labelLine += "\n$note"
                    else if (classification?.category == AppCategory.Unknown) {
                        labelLine += "\n" + stringResource(R.string.appaccess_category_unknown_hint)
                    }
                    // The switch is on when the package is not in blocked, and flipping it writes
                    // the new value through setAllowed.
                    ToggleRow(
                        labelLine,
                        packageName !in a11yState.blocked,
                    ) { checked -> save { store.setAllowed(packageName, checked) } }
                    // Setting editing opens the category dialog for this package.
                    TextButton(onClick = { editing = packageName }) { Text(stringResource(R.string.appaccess_edit_category)) }
                }
            }
        }
    }

    // Confirming closes the dialog before launching refresh(true), so the dialog does not stay
    // open during classification.
    if (confirmClassify) MikaDialog(
        onDismissRequest = { confirmClassify = false }, title = { Text(stringResource(R.string.appaccess_title)) },
        text = { Text(stringResource(R.string.appaccess_model_confirm_body)) },
        confirmButton = {
            TextButton(onClick = { confirmClassify = false; scope.launch { refresh(true) } }) {
                Text(stringResource(R.string.appaccess_model_confirm_action))
            }
        },
        dismissButton = { TextButton(onClick = { confirmClassify = false }) { Text(stringResource(R.string.common_cancel)) } },
    )

    // Finance apps that are still allowed: block them one by one or all at once.
    if (showRecommend) MikaDialog(
        onDismissRequest = { showRecommend = false }, title = { Text(stringResource(R.string.appaccess_recommend_dialog_title)) },
        text = {
            Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.appaccess_recommend_body))
                // The empty message sits below the body text, and the confirm button is disabled
                // in that case.
                if (recommended.isEmpty()) Text(stringResource(R.string.appaccess_recommend_empty), modifier = Modifier.padding(top = 12.dp))
                // Each row blocks one package, while the confirm button blocks every listed one in
                // a single write and then closes the dialog.
                recommended.forEach { (packageName, label) ->
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) { Text(label) }
                        TextButton(onClick = { save { store.blockPackages(setOf(packageName)) } }) {
                            Text(stringResource(R.string.appaccess_block))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                save { store.blockPackages(recommended.map { it.first }.toSet()) }
                showRecommend = false
            }, enabled = recommended.isNotEmpty()) { Text(stringResource(R.string.appaccess_recommend_drop_action)) }
        },
        dismissButton = { TextButton(onClick = { showRecommend = false }) { Text(stringResource(R.string.common_done)) } },
    )

    // Manual category override, stored as user-confirmed.
    editing?.let { packageName ->
        MikaDialog(
            onDismissRequest = { editing = null }, title = { Text(stringResource(R.string.appaccess_edit_title)) },
            text = {
                Column {
                    // Choosing a category replaces this package's classification with one marked
                    // userConfirmed, and then closes the dialog.
                    AppCategory.entries.forEach { category ->
                        TextButton(onClick = {
                            save { store.classify(mapOf(packageName to AppClassification(category, userConfirmed = true))) }
                            editing = null
                        }) { Text(category.title()) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
