@file:JvmName("ListExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message

/**
 * Convenience method to perform a copy of the [List] and `remove via removeAt`
 * in the copied version
 */
fun <T> List<T>.copyAndRemoveAt(position: Int): List<T> {
    val list = mutableListOf<T>()
    list.addAll(this)
    // Positions outside the list leave the copy unchanged rather than throwing.
    if (position in 0 until list.size) {
        list.removeAt(position)
    }
    return list
}

/**
 * Accepts a string search term and searches a [List<Contact>] for all [Contact]s whose
 * contactName property matches this search string
 *
 * @param query string value to search for within [Contact.contactName]
 *
 * @return [List<Contact>] of results matching the query passed, sorted by contactName
 */
fun List<Contact>.searchContactList(query: String): List<Contact> {
    val filteredContacts = mutableListOf<Contact>()

    this.forEach {
        if (it.contactName.hasWithin(query)) {
            filteredContacts.add(it)
        }
    }

    // Ordering is by contactName with the default string comparison, so case affects the order.
    return filteredContacts.sortedBy { it.contactName }
}

/**
 * Accepts a string search term and searches a [List<Message>] for all [Message]s whose
 * contents, subject, recipient name, or sender name matches this search string
 *
 * @param query string value to search for within the message attributes
 *
 * @return [List<Message>] of results matching the query passed, newest first
 */

fun List<Message>.searchMessageList(query: String): List<Message> {
    // Messages with null or empty contents are excluded even if the subject or a name matches.
    val filteredMessages = this.filter { it.contents.isNotNullOrEmpty() }.mapNotNull { message ->
        if ((message.contents?.hasWithin(query) == true) or (message.subject?.hasWithin(query) == true) or
            (message.recipient?.name?.hasWithin(query) == true) or
            (message.sender?.name?.hasWithin(query) == true)
        )
            message
        else null
    }

    // Newest first, by timeSent descending.
    return filteredMessages.sortedByDescending { it.timeSent }
}

/**
 * Updates all [Message] objects in a [List<Message>] that have the same
 * message and person Id as the passed [Message] object with the details of the passed object
 * and returns the index of the last updated object
 * @param message [Message] that is used to "search" for items in the list that
 * need to be updated with its details
 *
 * @return [Int] position of the last updated item, or -1 if none matched
 */
fun List<Message>.updateMessageFromDetails(message: Message): Int {
    var updatedMessageIndex: Int = -1
    // Every match is updated, not just the first; the returned index is that of the last match.
    this.forEachIndexed { index, msg ->
        if (msg.personId == message.personId && msg.messageId == message.messageId) {
            msg.contents = message.contents
            msg.hasAttachments = message.hasAttachments
            // An empty attachment list in the details keeps the existing attachments instead of
            // clearing them; a message updated from itself keeps its own.
            if (message.attachments.isNotEmpty() && msg !== message) {
                msg.attachments.clear()
                msg.attachments.addAll(message.attachments)
            }
            msg.sender = message.sender
            msg.recipient = message.recipient
            msg.replyUrl = message.replyUrl
            msg.forwardUrl = message.forwardUrl
            updatedMessageIndex = index
        }
    }

    return updatedMessageIndex
}

/**
 * Returns `false` if this list is null or empty.  Returns `true` otherwise
 */
fun <E> List<E>?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

/**
 * Returns `false` if this collection is null or empty.  Returns `true` otherwise
 */
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()
