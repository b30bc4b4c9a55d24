package com.pelberio.mika.cap.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pelberio.mika.task.TaskService

/**
 * A web page put in the user's hands: the run's tab for a takeover (payment, login, a check the
 * agent must not pass), or a sign-in page the user opened themselves. [WebTakeoverPage] shows it.
 */
object WebHandover {
    /** What the takeover page's buttons do for a run. */
    class Actions(val handBack: () -> Unit, val finishedMyself: () -> Unit)

    /** The page being handed over, with why and what ends it. */
    internal class Session(
        val tab: WebTab,
        val host: WebHost?,
        val reason: String?,
        val message: String,
        val actions: Actions?,
        val onClosed: () -> Unit,
    ) {
        var page: Activity? = null
    }

    @Volatile internal var current: Session? = null
        private set

    /** True while a sign-in page the user opened is showing. */
    @Volatile var loginOpen: Boolean = false
        private set

    /** The takeover buttons of run [runKey] waiting at [waitKey]. */
    fun taskActions(context: Context, waitKey: Int, runKey: String): Actions {
        val app = context.applicationContext
        return Actions(
            handBack = { TaskService.handBack(app, waitKey, runKey) },
            finishedMyself = { TaskService.finishedMyself(app, waitKey, runKey) },
        )
    }

    /** Shows [session]'s tab to the user; false when another handover is showing or the page cannot open. Main thread. */
    internal fun show(context: Context, session: Session): Boolean {
        if (current != null) return false
        current = session
        return runCatching {
            context.startActivity(
                Intent().setClassName(context, "com.pelberio.mika.web.WebTakeoverActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { current = null }.isSuccess
    }

    /** Ends the handover of [tab], closing its page. Main thread. */
    internal fun close(tab: WebTab) {
        val s = current?.takeIf { it.tab === tab } ?: return
        current = null
        s.page?.finish()
        s.host?.layout(tab.view)
        s.onClosed()
    }

    /** Opens [host]'s site for the user to sign in there; the site is noted as signed in when they finish. Main thread. */
    fun showLogin(context: Context, host: String) {
        if (current != null) return
        val app = context.applicationContext
        val devtools = (app as? WebOwner)?.webDevtools ?: return
        val view = android.webkit.WebView(app)
        val tab = WebTab("login", view, devtools)
        loginOpen = true
        val session = Session(tab, null, null, host, null) {
            loginOpen = false
            (app as? WebOwner)?.webSites?.record(host, loggedInByUser = true)
            runCatching { view.destroy() }
        }
        if (!show(app, session)) {
            loginOpen = false
            view.destroy()
            return
        }
        view.loadUrl("https://$host")
    }
}
