package com.pelberio.mika.bridge

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Base of the plain-view phone pages the Java app opens: they take its colours from the `phone_text`,
 * `phone_background`, `phone_panel`, `phone_accent` and `phone_muted` extras, so they match the page they
 * were opened from, and build themselves from [page], [label] and [row].
 */
abstract class PhoneNativeActivity : Activity() {
    protected var textColor = Color.WHITE
    protected var backgroundColor = Color.BLACK
    protected var panelColor = 0xFF1C2230.toInt()
    protected var accentColor = 0xFF7C8CFF.toInt()
    protected var mutedColor = 0xFF929AA8.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textColor = intent.getIntExtra("phone_text", textColor)
        backgroundColor = intent.getIntExtra("phone_background", backgroundColor)
        panelColor = intent.getIntExtra("phone_panel", panelColor)
        accentColor = intent.getIntExtra("phone_accent", accentColor)
        mutedColor = intent.getIntExtra("phone_muted", mutedColor)
        window.decorView.setBackgroundColor(backgroundColor)
    }

    protected fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /** Replaces the content with a scrolling page titled [title]; returns the column to fill. */
    protected fun page(title: String): LinearLayout {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        column.addView(TextView(this).apply {
            text = title
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setPadding(0, 0, 0, dp(12))
        })
        setContentView(ScrollView(this).apply {
            setBackgroundColor(backgroundColor)
            addView(column, ViewGroup.LayoutParams(-1, -2))
        })
        return column
    }

    /** Adds a text to [parent]. */
    protected fun label(parent: LinearLayout, text: String, size: Float = 15f): TextView =
        TextView(this).apply {
            this.text = text
            setTextColor(if (size < 15f) mutedColor else textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            setPadding(0, dp(6), 0, dp(6))
        }.also { parent.addView(it, LinearLayout.LayoutParams(-1, -2)) }

    /** Adds a tappable card with [title] and an optional [detail] to [parent]. */
    protected fun row(parent: LinearLayout, title: String, detail: String? = null, onClick: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(panelColor)
                cornerRadius = dp(14).toFloat()
            }
            isClickable = true
            setOnClickListener { onClick() }
            addView(TextView(this@PhoneNativeActivity).apply {
                text = title
                setTextColor(accentColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            })
            if (detail != null) addView(TextView(this@PhoneNativeActivity).apply {
                text = detail
                setTextColor(mutedColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            })
        }.also {
            parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
}
