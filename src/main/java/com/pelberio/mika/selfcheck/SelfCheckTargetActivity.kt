/*
 * Shows a self-check target screen on a non-default display with a title, a note, a tap counter
 * button, a text field, a ticking label over a flashing strip, and a scrollable list of numbered
 * rows. content() builds the views and stores the counter, tick label and strip in fields that the
 * click listener and the ticker then update. The ticker runs on the main looper every TICK_MS
 * while the activity is started. The companion keeps a weak reference to the latest created
 * instance so that finishOpen() can close it from outside.
 */
package com.pelberio.mika.selfcheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import java.lang.ref.WeakReference

class SelfCheckTargetActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    // 只在非默认屏上运行:默认屏(displayId 0)或取不到 display 时直接关闭。
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if ((display?.displayId ?: 0) == 0) { finish(); return }
        current = WeakReference(this)
        setContentView(content())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setContentView(content())
    }

    /**
     * Removing any pending tick before posting keeps restarts from stacking two loops, and the
     * isInitialized check skips posting when onCreate returned before any views were built.
     */
    override fun onStart() { super.onStart(); main.removeCallbacks(ticker); if (::tick.isInitialized) main.post(ticker) }
    override fun onStop() { super.onStop(); main.removeCallbacks(ticker) }

    override fun onDestroy() {
        main.removeCallbacks(ticker)
        // The shared reference is cleared only if it still points here, so a newer instance that
        // registered later is kept.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    private fun content(): View {
        // Each rebuild, from onCreate or onNewIntent, restarts taps at zero, while ticks keeps its
        // count.
        taps = 0
        // This is 16 dp in pixels: at density 2.0 it is 32, so each row gets 32 px of vertical
        // padding and the strip is 128 px tall.
        val pad = (16 * resources.displayMetrics.density).toInt()
        fun contentText(viewId: Int, value: String, size: Float): TextView =
            TextView(this@SelfCheckTargetActivity).apply {
                id = viewId
                text = value
                textSize = size
                setTextColor(Color.BLACK)
                setPadding(0, pad / 4, 0, pad / 4)
            }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(contentText(R.id.selfcheck_title, tr(R.string.selfcheck_target_title), 20f))
            addView(contentText(R.id.selfcheck_note, tr(R.string.selfcheck_target_note), 14f))
            // The count must be assigned before the button is added because the click listener
            // writes to this field.
            count = contentText(R.id.selfcheck_count, tr(R.string.selfcheck_target_taps, 0), 16f)
            addView(count)
            addView(Button(this@SelfCheckTargetActivity).apply {
                id = R.id.selfcheck_button
                text = tr(R.string.selfcheck_target_button)
                isAllCaps = false
                setOnClickListener {
                    taps++
                    count.text = tr(R.string.selfcheck_target_taps, taps)
                }
            })
            addView(EditText(this@SelfCheckTargetActivity).apply {
                id = R.id.selfcheck_input
                hint = tr(R.string.selfcheck_target_input)
                inputType = InputType.TYPE_CLASS_TEXT
                isSingleLine = true
            }, LinearLayout.LayoutParams(-1, -2))
            tick = contentText(R.id.selfcheck_tick, tr(R.string.selfcheck_target_tick, ticks), 14f)
            addView(tick)
            strip = View(this@SelfCheckTargetActivity).apply {
                setBackgroundColor(STRIP_DARK)
            }
            addView(strip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 4))
            val rows = LinearLayout(this@SelfCheckTargetActivity).apply {
                orientation = LinearLayout.VERTICAL
                for (index in 1..ROWS) addView(contentText(View.NO_ID, tr(R.string.selfcheck_target_row, index), 16f).apply {
                    setPadding(0, pad, 0, pad)
                })
            }
            addView(ScrollView(this@SelfCheckTargetActivity).apply {
                id = R.id.selfcheck_list
                addView(rows)
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        return root
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var count: TextView
    private lateinit var tick: TextView
    // 每个 tick 在深浅两色之间切换的色条。
    private lateinit var strip: View
    private var taps = 0
    private var ticks = 0
    /**
     * Reschedules itself until its callbacks are removed; even counts show dark and odd counts
     * light, so the strip flips on every tick.
     */
    private val ticker = object : Runnable {
        override fun run() {
            ticks++
            tick.text = tr(R.string.selfcheck_target_tick, ticks)
            strip.setBackgroundColor(if (ticks % 2 == 0) STRIP_DARK else STRIP_LIGHT)
            main.postDelayed(this, TICK_MS)
        }
    }

    companion object {
        private const val ROWS = 60
        private const val TICK_MS = 250L
        /**
         * Volatile makes writes from one thread visible to readers on others.
         */
        @Volatile
        private var current: WeakReference<SelfCheckTargetActivity>? = null
        private val STRIP_DARK = Color.rgb(51, 51, 51)
        private val STRIP_LIGHT = Color.rgb(238, 238, 238)

        /**
         * Targets this class by name within the caller's package, and NEW_TASK allows a context
         * that is not an Activity to start it.
         */
        fun intent(context: Context): Intent = Intent()
            .setClassName(context.packageName, "com.pelberio.mika.selfcheck.SelfCheckTargetActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * Finishes the last registered instance if it still exists, then forgets it.
         */
        fun finishOpen() {
            current?.get()?.finish()
            current = null
        }
    }
}
