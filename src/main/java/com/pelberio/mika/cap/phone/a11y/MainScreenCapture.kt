package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.view.Display
import android.view.Gravity
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.ui.theme.MikaTheme
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** A screenshot of the main display: the [bitmap], or the system's error [code]. */
sealed class MainShot {
    data class Ok(val bitmap: Bitmap) : MainShot()
    data class Failed(val code: Int) : MainShot()
}

/** The text on the main display, line by line in screen pixels, and the app in front ([packageName]). */
data class ScreenRead(val packageName: String?, val lines: List<UserScreen.Line>)

/** Reads the text of the app windows on the main display; null when no window can be read. */
suspend fun ScreenAccessibility.readScreen(): ScreenRead? = withContext(Dispatchers.Default) {
    val apps = windowsOn(Display.DEFAULT_DISPLAY).filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
    if (apps.isEmpty()) return@withContext null
    var pkg: String? = null
    val lines = ArrayList<UserScreen.Line>()
    for (w in apps) {
        val root = w.root ?: continue
        if (pkg == null) pkg = root.packageName?.toString()
        collect(root, lines)
    }
    ScreenRead(pkg, lines.sortedWith(compareBy({ it.y }, { it.x })))
}

private fun collect(node: AccessibilityNodeInfo, out: MutableList<UserScreen.Line>) {
    val r = Rect().also { node.getBoundsInScreen(it) }
    val text = (node.text ?: node.contentDescription)?.toString()?.trim()
    if (node.isVisibleToUser && !r.isEmpty && !node.isPassword && !text.isNullOrEmpty()) out += UserScreen.Line(r.left, r.top, text)
    for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out) }
}

/** Takes a screenshot of the main display (Android 11 and later; earlier gives [MainShot.Failed]). */
suspend fun ScreenAccessibility.mainShot(): MainShot {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return MainShot.Failed(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
    return suspendCancellableCoroutine { cont ->
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : AccessibilityService.TakeScreenshotCallback {
            override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
                val buffer = result.hardwareBuffer
                val shot = Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                buffer.close()
                cont.resume(if (shot != null) MainShot.Ok(shot) else MainShot.Failed(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR))
            }

            override fun onFailure(errorCode: Int) {
                cont.resume(MainShot.Failed(errorCode))
            }
        })
    }
}

/** Captures what the user sees on the main display, to share it in a chat. */
object MainScreenCapture {
    /** A capture: the cropped JPEG and the screen's text. */
    class Shot(val jpeg: ByteArray, val screen: UserScreen)

    sealed class Result {
        data class Captured(val shot: Shot) : Result()
        data class Failed(val code: Int) : Result()
    }

    /** The apps with windows on the main display now; null when the windows cannot be read. */
    fun sourcePackages(service: ScreenAccessibility): Set<String>? {
        val windows = service.windowsOn(Display.DEFAULT_DISPLAY)
        if (windows.isEmpty()) return null
        return windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .mapNotNull { it.root?.packageName?.toString() }
            .toSet()
    }

    /** Reads the screen, then shoots it; null when it cannot be read. */
    suspend fun shoot(service: ScreenAccessibility): Pair<MainShot, ScreenRead>? {
        val read = service.readScreen() ?: return null
        return service.mainShot() to read
    }

    /**
     * Crops the system bars ([insetTop], [insetBottom]) off the shot and keeps it as a JPEG with the
     * lines inside the crop; the bitmap is freed. The app is named with [label].
     */
    suspend fun build(
        service: ScreenAccessibility,
        shot: MainShot,
        read: ScreenRead,
        insetTop: Int,
        insetBottom: Int,
        label: (String) -> String,
    ): Result = withContext(Dispatchers.Default) {
        val bitmap = when (shot) {
            is MainShot.Ok -> shot.bitmap
            is MainShot.Failed -> return@withContext Result.Failed(shot.code)
        }
        try {
            val top = insetTop.coerceIn(0, bitmap.height - 1)
            val height = (bitmap.height - top - insetBottom).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(bitmap, 0, top, bitmap.width, height)
            val jpeg = ByteArrayOutputStream().also { cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
            if (cropped !== bitmap) cropped.recycle()
            val lines = read.lines.filter { it.y in top until top + height }.map { it.copy(y = it.y - top) }
            val screen = UserScreen(
                id = UUID.randomUUID().toString(),
                packageName = read.packageName,
                app = read.packageName?.let(label),
                takenAt = System.currentTimeMillis(),
                lines = lines,
            )
            Result.Captured(Shot(jpeg, screen))
        } finally {
            bitmap.recycle()
        }
    }

    private const val JPEG_QUALITY = 85
}

/**
 * Asks the user, over the screen, whether [pkg]'s screen may be shared with Mika; a yes is kept in
 * [store]. Returns the answer.
 */
suspend fun requestScreenShare(service: ScreenAccessibility, store: AppAccessStore, pkg: String, label: String): Boolean {
    val answer = CompletableDeferred<Boolean>()
    val window = service.overlays().open(OverlayPlacement(Gravity.CENTER), outside = { answer.complete(false) }) {
        MikaTheme {
            val c = MikaTheme.colors
            Column(
                Modifier.widthIn(max = 360.dp).background(c.surface, RoundedCornerShape(20.dp)).padding(20.dp).testTag("screen-share-ask"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(tr(R.string.screen_share_ask, label), color = c.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(tr(R.string.screen_share_deny), Modifier.clickable { answer.complete(false) }.padding(8.dp), color = c.ink2)
                    Text(tr(R.string.screen_share_allow), Modifier.clickable { answer.complete(true) }.padding(8.dp).testTag("screen-share-allow"), color = c.accent)
                }
            }
        }
    } ?: return false
    return try {
        answer.await().also { if (it) store.setShareAllowed(pkg, true) }
    } finally {
        window.close()
    }
}
