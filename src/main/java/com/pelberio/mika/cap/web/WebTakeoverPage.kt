package com.pelberio.mika.cap.web

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelberio.mika.R

/**
 * The screen where the user works a handed-over page: a note on why, the page itself, and the
 * run's hand-back and done buttons (a sign-in page the user opened only has "done"). Leaving the
 * screen ends the handover.
 */
open class WebTakeoverPage : Activity() {
    private var session: WebHandover.Session? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = WebHandover.current
        if (s == null) {
            finish()
            return
        }
        session = s
        s.page = this
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply {
            text = listOfNotNull(s.reason, s.message.takeIf { it.isNotBlank() }).joinToString("\n")
            setPadding(24, 16, 24, 16)
        })
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        s.actions?.let { actions ->
            bar.addView(Button(this).apply {
                setText(R.string.action_hand_back)
                setOnClickListener { actions.handBack(); done() }
            })
            bar.addView(Button(this).apply {
                setText(R.string.action_finished_myself)
                setOnClickListener { actions.finishedMyself(); done() }
            })
        } ?: bar.addView(Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener { done() }
        })
        root.addView(bar)
        (s.tab.view.parent as? ViewGroup)?.removeView(s.tab.view)
        root.addView(s.tab.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun done() {
        val s = session ?: return finish()
        WebHandover.close(s.tab)
    }

    override fun onDestroy() {
        session?.let { s ->
            (s.tab.view.parent as? ViewGroup)?.removeView(s.tab.view)
            if (s.page === this) s.page = null
            // Leaving the screen any other way still ends the handover.
            if (isFinishing) WebHandover.close(s.tab)
        }
        super.onDestroy()
    }
}
