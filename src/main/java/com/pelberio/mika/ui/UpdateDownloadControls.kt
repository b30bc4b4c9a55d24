/*
 * Shows the in-app update buttons for a release and drives an ApkUpdater behind them.
 * UpdateDownloadControls holds the download state, a busy flag, an error string id and a refresh
 * counter. Every button action goes through runUpdate, which drops taps while busy, turns failures
 * into string ids and bumps the counter when done. Bumping the counter restarts the polling
 * effect, which re-reads the updater state and keeps polling only while a download runs or is
 * paused. UpdateDownloadActions holds no state and turns these values into labels, enabled flags
 * and a hint line.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.about.ApkDownloadState
import com.pelberio.mika.about.ApkRejected
import com.pelberio.mika.about.ApkUpdater
import com.pelberio.mika.about.DownloadPhase
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdateDownloadControls(release: ReleaseInfo) {
    val context = LocalContext.current
    val updater = remember { ApkUpdater(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Keyed on the APK URL, so a different release starts from a fresh default ApkDownloadState
    // instead of showing the old download's phase.
    var state by remember(release.apkUrl) { mutableStateOf(ApkDownloadState()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<Int?>(null) }
    // Only serves as a LaunchedEffect key: each increment cancels and restarts the polling loop,
    // so the state is re-read after every action.
    var refresh by remember { mutableIntStateOf(0) }
    val installPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Runs when the user returns from the unknown-sources settings screen; the install is
        // retried only if the permission was granted there.
        if (context.packageManager.canRequestPackageInstalls()) {
            // The lambdas let the non-composable helpers read and write this composable's state at
            // call time rather than capturing a stale value.
            installUpdate(context, updater, release, scope, { busy }, { busy = it }, { error = it }, { refresh++ })
        }
    }

    // Poll the download state every second while a download is running or paused.
    LaunchedEffect(release.apkUrl, refresh) {
        while (true) {
            try {
                state = withContext(Dispatchers.IO) { updater.state(release) }
                // Any other phase, such as Ready or Failed, ends polling; the loop only starts
                // again on the next refresh.
                if (state.phase != DownloadPhase.Downloading && state.phase != DownloadPhase.Paused) break
                delay(1_000)
            } catch (e: CancellationException) {
                // Rethrown so a restart or leaving composition ends the loop quietly instead of
                // being shown as an update error.
                throw e
            } catch (e: Exception) {
                error = R.string.about_update_error
                break
            }
        }
    }

    UpdateDownloadActions(
        state = state,
        busy = busy,
        error = error,
        onDownload = {
            runUpdate(scope, { busy }, { busy = it }, { error = it }, { refresh++ }) {
                withContext(Dispatchers.IO) { updater.download(release) }
            }
        },
        onInstall = {
            if (context.packageManager.canRequestPackageInstalls()) {
                installUpdate(context, updater, release, scope, { busy }, { busy = it }, { error = it }, { refresh++ })
            } else {
                runUpdate(scope, { busy }, { busy = it }, { error = it }, { refresh++ }) {
                    installPermission.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }
            }
        },
        onCancel = {
            runUpdate(scope, { busy }, { busy = it }, { error = it }, { refresh++ }) {
                withContext(Dispatchers.IO) { updater.cancel() }
            }
        },
    )
}

/**
 * The busy flag is set before the coroutine launches, so a second tap during the same action
 * returns at the guard. The finally block clears busy and bumps refresh whether the block
 * succeeded, failed or was cancelled.
 */
private fun runUpdate(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (Int?) -> Unit,
    refresh: () -> Unit,
    block: suspend () -> Unit,
) {
    // Ignore new actions while one is still running.
    if (isBusy()) return
    setBusy(true)
    setError(null)
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApkRejected) {
            setError(
                when (e.reason) {
                    ApkRejected.Reason.Corrupt -> R.string.about_update_bad_file
                    ApkRejected.Reason.NotNewer -> R.string.about_update_not_newer
                    ApkRejected.Reason.Signer -> R.string.about_update_bad_signer
                },
            )
        } catch (e: Exception) {
            setError(R.string.about_update_error)
        } finally {
            setBusy(false)
            refresh()
        }
    }
}

/**
 * The intent is built on the IO dispatcher, then started from the caller's scope, which here is
 * the composition's scope.
 */
private fun installUpdate(
    context: Context,
    updater: ApkUpdater,
    release: ReleaseInfo,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (Int?) -> Unit,
    refresh: () -> Unit,
) {
    runUpdate(scope, isBusy, setBusy, setError, refresh) {
        val intent = withContext(Dispatchers.IO) { updater.installIntent(release) }
        context.startActivity(intent)
    }
}

@Composable
fun UpdateDownloadActions(
    state: ApkDownloadState,
    busy: Boolean,
    error: Int?,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
) {
    val active = state.phase == DownloadPhase.Downloading || state.phase == DownloadPhase.Paused
    // Busy wins over every phase. While downloading, a known percent such as 42 is formatted into
    // the progress string; a null percent falls back to the plain downloading label.
    val primary = when {
        busy -> stringResource(R.string.about_update_working)
        state.phase == DownloadPhase.Paused -> stringResource(R.string.about_update_paused)
        state.phase == DownloadPhase.Downloading -> state.percent?.let {
            stringResource(R.string.about_update_progress, it)
        } ?: stringResource(R.string.about_update_downloading)
        state.phase == DownloadPhase.Ready -> stringResource(R.string.about_update_install)
        state.phase == DownloadPhase.Failed -> stringResource(R.string.about_update_retry)
        else -> stringResource(R.string.about_update_download_in_app)
    }

    // The same button installs in Ready and downloads otherwise, so after Failed it acts as retry.
    // It is disabled while busy or while a download runs or is paused.
    MikaButton(
        text = primary,
        onClick = if (state.phase == DownloadPhase.Ready) onInstall else onDownload,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        enabled = !busy && !active,
    )
    // Cancel is offered during a download or pause and for a finished file, but never before a
    // download starts.
    if (active || state.phase == DownloadPhase.Ready) {
        MikaButton(
            text = stringResource(R.string.about_update_cancel),
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            kind = ButtonKind.Tonal,
            enabled = !busy,
        )
    }
    // An explicit error id takes priority; otherwise Failed shows the generic error and every
    // other phase shows the install hint.
    val hint = error ?: when (state.phase) {
        DownloadPhase.Failed -> R.string.about_update_error
        else -> R.string.about_update_install_hint
    }
    Text(
        text = stringResource(hint),
        color = MikaTheme.colors.ink3,
        style = MikaType.caption,
        modifier = Modifier.padding(top = 8.dp),
    )
}
