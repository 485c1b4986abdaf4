package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

/**
 * Filter for retrieving only messages that have not been read yet.
 */
internal object UnreadFilter : (Message) -> Boolean {
    /**
     * True keeps the message, so only messages not yet reviewed remain after filtering.
     */
    override fun invoke(message: Message) =
            !message.isReviewed
}
