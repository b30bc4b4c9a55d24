package com.pelberio.mika.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.wechat.WechatRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** [content] as a black-on-white QR code; throws when it cannot be encoded. */
internal fun encodeQr(content: String, sizePx: Int = 512): ImageBitmap {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** A login QR for [payload] to scan, with [message] in [tone] and a cancel action; a spinner while [busy]. */
@Composable
internal fun LoginBanner(
    payload: String,
    busy: Boolean,
    message: String,
    tone: BannerTone,
    onCancel: () -> Unit,
) {
    val c = MikaTheme.colors
    val qr = remember(payload) { runCatching { encodeQr(payload) }.getOrNull() }
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (busy || qr == null) CircularProgressIndicator(Modifier.size(32.dp))
        else Image(qr, contentDescription = message, modifier = Modifier.size(200.dp).background(Color.White).testTag("login-qr"))
        Text(
            message,
            style = MikaType.hint,
            color = when (tone) {
                BannerTone.Accent -> c.accent
            },
        )
        TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
    }
}

/**
 * One QR login attempt: fetches the code, shows it ([loginContent]) and waits for the scan. Only
 * the attempt whose number [loginGeneration] still holds may write the state.
 */
internal fun startLogin(
    scope: CoroutineScope,
    loginJob: MutableState<Job?>,
    actionError: MutableState<String?>,
    loginError: MutableState<String?>,
    loginContent: MutableState<String?>,
    loginBusy: MutableState<Boolean>,
    loginGeneration: MutableIntState,
    runtime: WechatRuntime,
    expiredText: String,
    loginFailedText: String,
    bound: MutableState<Boolean>,
) {
    if (loginJob.value != null) return
    actionError.value = null
    loginError.value = null
    loginContent.value = null
    loginBusy.value = true
    val generation = ++loginGeneration.intValue
    loginJob.value = scope.launch {
        try {
            val start = runtime.startLogin()
            val qrcode = start.qrcode.orEmpty()
            val content = start.qrContent.orEmpty()
            check(qrcode.isNotBlank() && content.isNotBlank()) { "Incomplete QR login response" }
            encodeQr(content)
            if (loginGeneration.intValue == generation) {
                loginContent.value = content
                loginBusy.value = false
            }
            val account = runtime.awaitLogin(qrcode)
            if (loginGeneration.intValue == generation) {
                loginContent.value = null
                if (account == null) loginError.value = expiredText else bound.value = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (loginGeneration.intValue == generation) {
                loginContent.value = null
                loginError.value = loginFailedText
            }
        } finally {
            if (loginGeneration.intValue == generation) {
                loginBusy.value = false
                loginJob.value = null
            }
        }
    }
}

/** Turns receiving WeChat messages on or off ([enabled]); a failure shows [failedText]. */
internal fun toggleWechatBlock(
    failedText: String,
    runtime: WechatRuntime,
    enabled: Boolean,
    actionError: MutableState<String?>,
    actionBusy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        runtime.setEnabled(enabled)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        actionError.value = failedText
    } finally {
        actionBusy.value = false
    }
}
