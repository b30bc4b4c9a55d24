package com.pelberio.mika

import com.pelberio.mika.ui.AttachFiles
import com.pelberio.mika.ui.PendingAttachment

/** Describes attachments from their URIs before a send. */
internal class DescribeAttachments(private val app: MikaApp) {
    /**
     * URI strings are passed through unparsed; AttachFiles handles them as given.
     */
    suspend operator fun invoke(uris: List<String>): List<PendingAttachment> = AttachFiles.describe(app, uris)
}
