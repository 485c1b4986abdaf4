/*
 * Pairs each message predicate with the string resource for its title, so one enum value supplies
 * both the filtering rule and its label.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import androidx.annotation.StringRes
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

enum class MessageFilterType(val filter: (Message) -> Boolean, @StringRes val titleResource: Int) {
    UNREAD(UnreadFilter, R.string.title_filtered_unread),
    ATTACHMENTS(HasAttachmentsFilter, R.string.title_filtered_attachments)
}
