/*
 * Message holds one message's people, URLs, text and attachments; Gson maps the JSON key "id" to
 * messageId, and Parcelize lets it travel in a Parcel. deepCopy builds a separate instance, while
 * updateFrom overwrites this instance's mutable fields from another message.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Message(
        val timeSent: String = "",
        var sender: PersonDetails? = null,
        val referenceIds: List<String>? = null,
        val personId: String = "",
        var hasAttachments: Boolean = false,
        val isReviewed: Boolean = false,
        var replyUrl: String? = null,
        var forwardUrl: String = "",
        val messageUrl: String = "",
        var recipient: PersonDetails? = null,
        @SerializedName("id")
        val messageId: String = "",
        val subject: String? = null,
        var contents: String? = null,
        val forwardSubject: String? = null,
        val replySubject: String? = null,
        val attachments: MutableList<MessageAttachment> = mutableListOf()
) : Parcelable {

    /**
     * Not written to the Parcel, so an unparceled Message starts with an empty list; deepCopy also
     * leaves it empty.
     */
    @IgnoredOnParcel
    val viewableBy = mutableListOf<String>()

    /**
     * Attachments are copied into a new list only when hasAttachments is true, so a message whose
     * flag is false gets an empty list even if items exist; referenceIds stays shared.
     */
    fun deepCopy(): Message = Message(
            timeSent = timeSent,
            sender = sender?.copy(),
            referenceIds = referenceIds,
            personId = personId,
            hasAttachments = hasAttachments,
            isReviewed = isReviewed,
            replyUrl = replyUrl,
            forwardUrl = forwardUrl,
            messageUrl = messageUrl,
            recipient = recipient?.copy(),
            messageId = messageId,
            subject = subject,
            contents = contents,
            forwardSubject = forwardSubject,
            replySubject = replySubject,
            attachments = if (hasAttachments) attachments.toMutableList() else mutableListOf()
    )

    /**
     * Val fields such as messageId and subject keep this instance's values; sender and recipient
     * are taken by reference.
     */
    fun updateFrom(other: Message) {
        sender = other.sender
        replyUrl = other.replyUrl
        forwardUrl = other.forwardUrl
        recipient = other.recipient
        contents = other.contents
        // The flag follows other's list rather than other's flag, and the clear makes the list a
        // replacement, not an append.
        attachments.clear(); hasAttachments = other.attachments.isNotEmpty()
        if (other.attachments.isNotEmpty()) attachments.addAll(other.attachments)
        viewableBy.clear()
        if (other.viewableBy.isNotEmpty()) viewableBy.addAll(other.viewableBy)
    }
}
