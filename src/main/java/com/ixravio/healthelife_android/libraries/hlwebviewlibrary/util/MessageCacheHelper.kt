package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.os.Environment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.google.gson.GsonBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * DIRECTORY_ATTACHMENTS is the name of the directory where we cache attachments.
 */
const val DIRECTORY_ATTACHMENTS = "Attachments"

/**
 * Save a list of messages to the cache. The contents are not saved as part of the list cache.
 * Messages with an empty id are skipped; if none remain, the cached list file is deleted.
 *
 * @param messages The list of messages to save to the cache.
 * @param cacheFilename The name of the file to save the list of messages to.
 * @param context An Android Context object.
 */
suspend fun cacheMessageList(messages: List<Message>, cacheFilename: String, context: Context) {
    withContext(Dispatchers.IO) {
        messages
            .map {
                // Each message is copied first so that clearing contents below acts on the copies
                // and not on the caller's objects.
                it.copy()
            }.filter {
                // Messages with an empty id are dropped before saving.
                it.messageId.isNotEmpty()
            }.let { copy ->
                // Don't store contents when saving in list
                copy.forEach {
                    // Contents are kept only in each message's own file, written by cacheContents,
                    // so the list file stays small.
                    it.contents = null
                }

                // If no messages are left, the old list file is deleted so a later read does not
                // return an outdated list.
                if (copy.isNotEmpty()) {
                    val gson = GsonBuilder().create()
                    val messageList = MessageList(copy)

                    val json = gson.toJson(messageList)

                    CacheHelper.cacheFile(getMessagingCacheDir(context), cacheFilename, json)
                } else {
                    CacheHelper.deleteCachedFile(getMessagingCacheDir(context), cacheFilename)
                }
            }
    }
}

/**
 * Save a single message to the cache. This caches both the message item and the contents for a single message.
 *
 * @param message The message that we are saving to cache.
 * @param context An Android Context object.
 */
suspend fun cacheContents(message: Message, context: Context) {
    // The deep copy is taken before switching to the IO dispatcher, so the saved JSON reflects the
    // message as it was at call time.
    val copy = message.deepCopy()
    withContext(Dispatchers.IO) {
        val gson = GsonBuilder().create()
        val cacheFilename = message.messageId
        // Contents are stored per person, as messaging/<personId>/<messageId>. getCachedContents
        // reads from this same layout.
        val cacheDirectory = File(getMessagingCacheDir(context), message.personId)
        val json = gson.toJson(copy)

        CacheHelper.cacheFile(cacheDirectory, cacheFilename, json)
    }
}

/**
 * Delete the cached file with the given name from the messaging cache directory.
 *
 * @param messageId The name of the cached file to delete.
 * @param context An Android Context object.
 */
suspend fun invalidateCache(messageId: String, context: Context) {
    withContext(Dispatchers.IO) {
        // This deletes from the top messaging directory, the same place where list files are
        // written.
        CacheHelper.deleteCachedFile(getMessagingCacheDir(context), messageId)
    }
}

/**
 * Get a list of messages from the cache that is assigned a given cache filename. Message lists such as "Sent" or "Inbox" are a couple of examples.
 *
 * @param cacheFilename The name of the cache filename for the list we want to retrieve.
 * @param context An Android Context object.
 *
 * @return The list of messages that is found in the cache with the given cacheFilename.
 */
suspend fun getCachedMessageList(cacheFilename: String, context: Context): List<Message>? {
    return withContext(Dispatchers.IO) {
        val gson = GsonBuilder().create()

        // A missing cached file gives null rather than an empty list.
        CacheHelper.getCachedFile(getMessagingCacheDir(context), cacheFilename)?.let { json ->
            gson.fromJson(json, MessageList::class.java).items
        }
    }
}

/**
 * The whole contact list is written as one JSON file in the messaging cache directory.
 */
suspend fun cacheContactList(list: List<Contact>, cacheFilename: String, context: Context) {
    withContext(Dispatchers.IO) {
        val gson = GsonBuilder().create()
        val cachedContactList = ContactList(list)

        val json = gson.toJson(cachedContactList)

        CacheHelper.cacheFile(getMessagingCacheDir(context), cacheFilename, json)
    }
}

/**
 * Returns null when no file is cached under cacheFilename.
 */
suspend fun getCachedContactList(cacheFilename: String, context: Context): List<Contact>? {
    return withContext(Dispatchers.IO) {
        val gson = GsonBuilder().create()

        CacheHelper.getCachedFile(getMessagingCacheDir(context), cacheFilename)?.let { json ->
            gson.fromJson(json, ContactList::class.java).items
        }
    }
}

/**
 * Load a message's contents into the receiver Message.
 * As this is a suspending method, it should be called from a coroutine or another suspending method.
 *
 * @param context An Android Context object.
 */
suspend fun Message.getCachedContents(context: Context) {

    val cachedMessage: Message? =
        withContext(Dispatchers.IO) {
            val gson = GsonBuilder().create()
            val cacheFilename = this@getCachedContents.messageId
            // This must match the path built in cacheContents, or cached contents will never be
            // found.
            val cachedDirectory = File(getMessagingCacheDir(context), this@getCachedContents.personId)
            val json = CacheHelper.getCachedFile(cachedDirectory, cacheFilename, false)

            // Gson returns null for null JSON input, so a cache miss gives a null message here.
            gson.fromJson(json, Message::class.java)
        }

    // When nothing was cached, the message is left unchanged.
    updateFrom(cachedMessage ?: return)
}

/**
 * getMessagingCacheDir returns the messaging cache directory.
 *
 * @param context An Android Context object.
 *
 * @return A File handle to the cache directory for health message messaging.
 */
fun getMessagingCacheDir(context: Context): File {
    // This lives in the app's internal cache directory, which the system may clear when space runs
    // low.
    return File(context.cacheDir, "messaging")
}

/**
 * getAttachmentsCacheDir returns the attachments cache directory.
 * This is where you cache and retreive attachments from the local disk.
 *
 * @param context An Android Context object.
 *
 * @return A File handle to the cached attachments directory.
 */
fun getAttachmentsCacheDir(context: Context): File {
    // Attachments are kept in the app-specific external Downloads directory, not in the internal
    // cache used for messages.
    return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DIRECTORY_ATTACHMENTS)
}

/**
 * Deletes the cached files of every attachment of the given message, together with their cached content types.
 *
 * @param message The message whose attachments are removed from the cache.
 * @param context An Android Context object.
 */
suspend fun deleteCachedAttachments(message: Message, context: Context) {
    withContext(Dispatchers.IO) {
        for (attachment in message.attachments) {
            CacheHelper.deleteCachedFile(getAttachmentsCacheDir(context), attachment.mediaId)
            // Each attachment has a second file, named with a "-contentType" suffix, which is
            // removed together with it.
            CacheHelper.deleteCachedFile(getAttachmentsCacheDir(context), attachment.mediaId + "-contentType")
        }
    }
}
