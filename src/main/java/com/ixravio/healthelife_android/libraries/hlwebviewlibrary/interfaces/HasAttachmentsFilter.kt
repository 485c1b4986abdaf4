package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

/**
 * Filter for retrieving only messages that have attachments.
 */
internal object HasAttachmentsFilter : (Message) -> Boolean {
    /**
     * True keeps the message, so only messages with attachments remain after filtering.
     */
    override fun invoke(message: Message) =
            message.hasAttachments
}
