/*
 * Renders a list of web sites from a WebSitesState. Each row shows the host plus a subtitle built
 * from the sign-in flag, the challenge status and the last-visit day. Three local states decide
 * which dialog is open: a picked site opens the per-site dialog, confirmAll opens the
 * log-out-everything confirmation, and a non-null notice opens a result dialog. Every action
 * button first closes its own dialog, then calls the matching state callback, then sets notice to
 * report the outcome.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each of these custom getters calls tr again on every read, so the text follows the locale in
 * effect at that moment.
 */
val WEB_LOGOUT_PARTIAL get() = tr(R.string.web_logout_partial)

val WEB_CHALLENGED_NOTE get() = tr(R.string.web_challenged_note)

val WEB_DATA_NOTE get() = tr(R.string.web_data_note)

@Composable
fun WebSitesSection(
    state: WebSitesState,
    labeled: Boolean = true,
) {
    // A non-null value opens the per-site dialog for that entry, and setting it back to null
    // closes the dialog.
    var picked by remember { mutableStateOf<SiteEntry?>(null) }
    var confirmAll by remember { mutableStateOf(false) }
    // Only the logout actions set this; dismissing the notice dialog resets it to null.
    var notice by remember { mutableStateOf<String?>(null) }

    if (labeled) GroupLabel(tr(R.string.settings_web_logins))
    GroupCard {
        // The placeholder row takes first = true when the list is empty, and the log-out-all row
        // below is still shown.
        if (state.sites.isEmpty()) {
            ListRow(
                MikaIcons.globe,
                tr(R.string.web_none),
                tr(R.string.web_none_sub),
                first = true,
            )
        }
        // One timestamp is read per composition, so every row checks challenged against the same
        // instant.
        val now = System.currentTimeMillis()
        // The null entries are dropped before joining. For example, a user-signed-in site that is
        // not challenged gives "signed-in-by-you text · last-visit text".
        state.sites.forEachIndexed { i, s ->
            val sub =
                listOfNotNull(
                    if (s.loggedInByUser) tr(R.string.web_signed_in_by_you) else null,
                    if (s.challenged(now)) tr(R.string.web_challenged) else null,
                    tr(R.string.web_last_visit, day(s.lastUsedAt)),
                ).joinToString(" · ")
            // The click lambda is remembered with s as its key, so it is rebuilt whenever the
            // entry object changes.
            ListRow(
                MikaIcons.globe,
                s.host,
                sub,
                first = i == 0,
                onClick = remember(s) { { picked = s } },
                trailing = {},
            )
        }

        // This row only opens the confirmation dialog; nothing is logged out until that dialog is
        // confirmed.
        ListRow(
            MikaIcons.close,
            tr(R.string.web_logout_all_title),
            titleColor = MikaTheme.colors.bad,
            tone = TileTone.Bad,
            onClick = remember { { confirmAll = true } },
        )
    }

    FooterNote(WEB_DATA_NOTE)

    picked?.let { s ->
        MikaDialog(
            onDismissRequest = remember { { picked = null } },
            title = { Text(s.host) },
            text = {
                val base =
                    if (s.loggedInByUser) {
                        tr(R.string.web_you_signed_in)
                    } else {
                        tr(R.string.web_mika_visited)
                    }
                Text(if (s.challenged(System.currentTimeMillis())) "$base\n\n" + WEB_CHALLENGED_NOTE else base)
            },
            confirmButton = {
                Column {
                    // Copying the callback into a local lets Kotlin smart-cast it to non-null, so
                    // the open-login button appears only when a callback is supplied.
                    val open = state.onOpenLogin
                    if (open != null) {
                        TextButton(
                            remember(open, s) {
                                {
                                    picked = null
                                    open(s.host)
                                }
                            },
                        ) { Text(tr(R.string.web_open_login)) }
                    }
                    // Challenged is computed once here and is also a key of the remembered lambda
                    // below, so the button label and the notice text come from the same value.
                    val challenged = s.challenged(System.currentTimeMillis())
                    TextButton(
                        remember(state, s, challenged) {
                            {
                                val site = s
                                picked = null
                                // challenged sites report "cleared"; others report "signed out"
                                state.onLogout(site.host)
                                // The third argument WEB_LOGOUT_PARTIAL is passed into the
                                // signed-out message only, not into the cleared message.
                                notice =
                                    if (challenged) {
                                        tr(R.string.web_cleared, site.host)
                                    } else {
                                        tr(R.string.web_signed_out, site.host, WEB_LOGOUT_PARTIAL)
                                    }
                            }
                        },
                    ) { Text(if (challenged) tr(R.string.web_clear) else tr(R.string.web_logout)) }
                }
            },
            dismissButton = {
                TextButton(remember { { picked = null } }) { Text(tr(R.string.ok)) }
            },
        )
    }

    if (confirmAll) {
        MikaDialog(
            onDismissRequest = remember { { confirmAll = false } },
            title = { Text(tr(R.string.web_logout_all_confirm_title), textAlign = TextAlign.Center) },
            text = { Text(tr(R.string.web_logout_all_confirm_body)) },
            confirmButton = {
                TextButton(
                    remember(state) {
                        {
                            // The confirmation closes before onLogoutAll runs, and the notice is
                            // then set so the result dialog appears in its place.
                            confirmAll = false
                            state.onLogoutAll()
                            notice = tr(R.string.web_logged_out_all)
                        }
                    },
                ) { Text(tr(R.string.web_logout_all_title)) }
            },
            dismissButton = {
                TextButton(remember { { confirmAll = false } }) { Text(tr(R.string.web_cancel)) }
            },
        )
    }

    notice?.let { text ->
        MikaNoticeDialog(text, onDismiss = remember { { notice = null } })
    }
}

/**
 * Converts epoch milliseconds to a date string. A new SimpleDateFormat is built on each call,
 * using the localized compact month-day pattern and the current UI locale.
 */
private fun day(t: Long): String = SimpleDateFormat(tr(R.string.date_pattern_md_compact), uiLocale()).format(Date(t))
