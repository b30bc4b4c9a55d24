package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/**
 * Android [SignInBrowser]: opens sign-in URLs in a browser through a VIEW intent.
 */
internal class AndroidSignInBrowser(private val context: Context) : SignInBrowser {

    override fun open(url: String) {
        try {
            // NEW_TASK is needed when this context is not an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            // With no app able to open the URL, a toast replaces the crash.
            Toast.makeText(context, tr(R.string.chatgpt_no_browser), Toast.LENGTH_SHORT).show()
        }
    }

    /** Brings the app's main activity back to the front; failures are ignored. */
    override fun returnToApp() {
        runCatching {
            // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new
            // one.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
    }

    override fun page(failure: String?): String {
        // A null failure means success, so the page shows the done text.
        val body = failure ?: tr(R.string.chatgpt_page_done)
        // Link back into the app: an intent: URI launching this package's launcher activity.
        val back = "intent:#Intent;action=android.intent.action.MAIN;" +
            "category=android.intent.category.LAUNCHER;" +
            "package=${context.packageName};end"
        return SignInPage.html(tr(R.string.chatgpt_page_title), body, tr(R.string.chatgpt_page_back), back)
    }
}
