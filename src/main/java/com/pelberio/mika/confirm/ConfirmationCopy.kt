package com.pelberio.mika.confirm

import com.pelberio.mika.R
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.i18n.tr

/** The words of a confirmation: what is to be done, in which app, on what, with what amount. */
object ConfirmationCopy {
    fun title(request: ConfirmationRequest): String = tr(R.string.confirmation_title, request.action)

    private fun parts(request: ConfirmationRequest, appLabel: String): List<String> = listOfNotNull(
        appLabel,
        request.target?.takeIf { it.isNotBlank() },
        request.content.takeIf { it.isNotBlank() },
        request.amount?.takeIf { it.isNotBlank() }?.let { tr(R.string.confirmation_amount, it) },
    )

    /** One line for the chat card. */
    fun detail(request: ConfirmationRequest, appLabel: String): String = parts(request, appLabel).joinToString(" · ")

    /** One fact a line, for the notification. */
    fun body(request: ConfirmationRequest, appLabel: String): String = parts(request, appLabel).joinToString("\n")
}
