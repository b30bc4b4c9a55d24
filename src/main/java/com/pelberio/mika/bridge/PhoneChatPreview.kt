/*
 * Shows a small draggable thumbnail of the newest device-task frame over the Activity's content
 * view while one chat screen is visible and connected to the given persona. attach builds a
 * Preview, which adds a full-screen overlay to android.R.id.content and polls update() every 200
 * ms on the main looper. Each poll checks window focus, the persona recorded by PhoneBridgeVault,
 * and the latest owned run in MikaApp.taskState, and hides the image when any check fails.
 * Otherwise it sizes the image to the frame's aspect ratio, shows a scaled copy, and clamps it
 * inside the chat area above the input field. Callers must close the returned handle to stop
 * polling and detach the overlay.
 */
package com.pelberio.mika.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelberio.mika.MikaApp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PhoneChatPreview {

    @JvmStatic
    fun attach(context: Context, chatRoot: View, persona: String): AutoCloseable {
        return Preview(context, chatRoot, persona)
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity appears; for a context with no
     * Activity underneath it returns null, so host stays null, the overlay is never attached and
     * position() returns early.
     */
    private fun activity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activity(context.baseContext)
        else -> null
    }

    private class Preview(
        val context: Context,
        val root: View,
        val persona: String
    ) : AutoCloseable {

        private val activity = PhoneChatPreview.activity(context)
        private val host = activity?.findViewById<ViewGroup>(android.R.id.content)
        private val handler = Handler(Looper.getMainLooper())
        private val density = context.resources.displayMetrics.density

        /**
         * Full-screen layer that is not clickable, so touches outside the image fall through to
         * the chat underneath.
         */
        private val overlay = FrameLayout(context).apply {
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        private val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "当前人设的实时虚拟操作画面，拖动移动，点击放大或收起"
            elevation = dp(6).toFloat()
            setPadding(dp(2), dp(2), dp(2), dp(2))
            background = GradientDrawable().apply {
                setColor(0xFF15202C.toInt())
                setStroke(dp(1), 0xFF71DCC3.toInt())
                cornerRadius = dp(12).toFloat()
            }
            clipToOutline = true
            visibility = View.GONE
        }

        /**
         * Key of the run currently shown; a different key on the next update resets expansion,
         * drag state and the cached frame.
         */
        private var runKey = ""
        private var expanded = false
        private var dragged = false
        /**
         * Image position in host coordinates, in pixels, kept across ticks so a dragged spot
         * survives until the run changes.
         */
        private var x = 0f
        private var y = 0f
        private var downX = 0f
        private var downY = 0f
        private var originX = 0f
        private var originY = 0f
        private var moved = false
        /**
         * The source frame last rendered, compared by identity, not the displayed copy; setting it
         * to null forces a re-render on the next update.
         */
        private var last: Bitmap? = null
        private var closed = false
        private val bounds = Rect()

        // Refreshes the preview every 200 ms until closed.
        private val tick = object : Runnable {
            override fun run() {
                if (closed) return
                update()
                handler.postDelayed(this, 200)
            }
        }

        init {
            host?.addView(overlay, ViewGroup.LayoutParams(-1, -1))
            overlay.addView(image, FrameLayout.LayoutParams(dp(96), dp(210)))
            image.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX
                        downY = event.rawY
                        originX = x
                        originY = y
                        moved = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - downX
                        val dy = event.rawY - downY
                        // Uses the sum of both offsets against the touch slop; for example dx 5
                        // and dy 4 with a slop of 8 gives 9, which starts a drag.
                        if (abs(dx) + abs(dy) > ViewConfiguration.get(context).scaledTouchSlop) moved = true
                        if (moved) {
                            // Once set, position() stops snapping the image back to the
                            // bottom-right corner for this run.
                            dragged = true
                            x = originX + dx
                            y = originY + dy
                            position()
                        }
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap without dragging toggles the expanded size.
                        if (!moved) {
                            expanded = !expanded
                            last = null
                            // The click listener below is empty; performClick is only called for
                            // the click event itself.
                            image.performClick()
                            update()
                        }
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> true
                    else -> false
                }
            }
            image.setOnClickListener { }
            handler.post(tick)
        }

        private fun dp(n: Int) = (n * density).toInt()

        // Screen top of the topmost visible text input (or task composer) inside the view tree.
        private fun inputTop(view: View): Int? {
            if (view.visibility != View.VISIBLE) return null
            if ((view is EditText || view.tag == "xingling_phone_task_composer") && view.isShown) {
                return Rect().takeIf { view.getGlobalVisibleRect(it) }?.top
            }
            return (view as? ViewGroup)?.let {
                (0 until it.childCount).mapNotNull { index -> inputTop(it.getChildAt(index)) }.minOrNull()
            }
        }

        /**
         * Recomputes the allowed area in host coordinates: the bottom is the highest of the chat
         * bottom, the visible display frame bottom and the input top, minus 12dp, and the top sits
         * 64dp below the chat top. With density 1, host at 0, chat 0..2000 and input at 1800, the
         * bounds run from 64 to 1788.
         */
        private fun position() {
            val ownerHost = host ?: return
            val chat = Rect()
            if (!root.getGlobalVisibleRect(chat)) return
            val hostLocation = IntArray(2)
            ownerHost.getLocationOnScreen(hostLocation)
            val safeFrame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val inputTopScreen = inputTop(root) ?: (chat.bottom - dp(72))
            val safeBottom = min(chat.bottom, min(safeFrame.bottom, inputTopScreen)) - hostLocation[1] - dp(12)
            val safeTop = chat.top - hostLocation[1] + dp(64)
            bounds.set(
                chat.left - hostLocation[0] + dp(12),
                safeTop,
                chat.right - hostLocation[0] - dp(12),
                safeBottom
            )

            val params = image.layoutParams
            // Without a drag, the image rests in the bottom-right corner of the bounds.
            if (!dragged) {
                x = (bounds.right - params.width).toFloat()
                y = (bounds.bottom - params.height).toFloat()
            }
            // The max() keeps the range non-empty when the bounds are smaller than the image, so
            // coerceIn pins it to the left or top edge instead of throwing.
            x = x.coerceIn(bounds.left.toFloat(), max(bounds.left, bounds.right - params.width).toFloat())
            y = y.coerceIn(bounds.top.toFloat(), max(bounds.top, bounds.bottom - params.height).toFloat())
            image.x = x
            image.y = y
        }

        /**
         * Blanking runKey means the next run shown counts as new, so expansion and drag state
         * reset after any hide.
         */
        private fun clear() {
            image.visibility = View.GONE
            image.setImageDrawable(null)
            last = null
            runKey = ""
        }

        private fun update() {
            val app = context.applicationContext as? MikaApp ?: return
            // Hides while the chat is detached, hidden or without window focus, for example while
            // a dialog covers it.
            if (!root.isAttachedToWindow || !root.isShown || !root.hasWindowFocus()) {
                clear()
                return
            }
            // A failed vault read counts as no connection and hides the preview.
            val connection = runCatching { PhoneBridgeVault(context).read().optJSONObject("connection") }.getOrNull()
            if (connection?.optString("persona_id") != persona) {
                clear()
                return
            }

            // Takes the last matching run in list order that still has a display or an open web
            // view.
            val run = app.taskState.runs.value.lastOrNull { run ->
                PhonePersonaConnection.ownsConversation(context, run.conversationId) &&
                    (run.displayId.value >= 0 || run.webOpen.value)
            }
            if (run == null) {
                clear()
                return
            }
            val frame = run.frames.value
            if (frame == null || frame.isRecycled) {
                clear()
                return
            }

            if (runKey != run.key) {
                runKey = run.key
                expanded = false
                dragged = false
                last = null
            }

            // coerceAtLeast(1) avoids dividing by zero for an empty-width frame.
            val ratio = frame.height.toFloat() / frame.width.coerceAtLeast(1)
            val chat = Rect()
            root.getGlobalVisibleRect(chat)
            val safeFrame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            val inputTopScreen = inputTop(root) ?: (chat.bottom - dp(72))
            val safeBottom = min(chat.bottom, min(safeFrame.bottom, inputTopScreen))
            val desired = if (expanded) 220 else 96
            // Smallest of the desired size, the chat width minus 24dp, and the width whose height
            // fits between the chat top plus 88dp and the safe bottom. With density 1, expanded,
            // chat 400 wide, top 0, safe bottom 900 and ratio 2: min(220, 376, 406) gives 220 wide
            // by 440 high.
            val width = min(
                dp(desired),
                min(
                    (chat.width() - dp(24)).coerceAtLeast(1),
                    ((safeBottom - chat.top - dp(88)) / ratio).toInt().coerceAtLeast(1)
                )
            )
            if (width < dp(40)) {
                clear()
                return
            }
            val height = (width * ratio).toInt().coerceAtLeast(1)

            val params = image.layoutParams
            // A new size invalidates the cached frame, so the bitmap is rescaled to match.
            if (params.width != width || params.height != height) {
                image.layoutParams = FrameLayout.LayoutParams(width, height)
                last = null
            }

            if (last !== frame) {
                // Show a private copy so the source frame can be recycled independently.
                val source = runCatching {
                    Bitmap.createScaledBitmap(frame, width, height, true).let {
                        // createScaledBitmap can return the input itself when the size already
                        // matches, so that case is copied.
                        if (it === frame) it.copy(Bitmap.Config.ARGB_8888, false) else it
                    }
                }.getOrNull()
                if (source == null) {
                    clear()
                    return
                }
                image.setImageBitmap(source)
                // Records the source frame, not the scaled copy, so the next tick compares against
                // run.frames directly.
                last = frame
            }
            image.visibility = View.VISIBLE
            position()
            // Keeps the overlay above any views added to the content container later.
            overlay.bringToFront()
        }

        override fun close() {
            // Repeated calls do nothing; clear() runs before the overlay is detached so no bitmap
            // stays on the image.
            if (closed) return
            closed = true
            handler.removeCallbacks(tick)
            clear()
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
    }
}
