package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import android.content.Context
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.invalidateCache
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import retrofit2.Call

/**
 * Represents secure messaging boxes that contain related messages
 */
enum class MessageListType(@StringRes val titleResource: Int,
                           private val canDelete: Boolean,
                           @StringRes val boxNameResource: Int,
                           @MenuRes val bottomNavMenu: Int,
                           @StringRes val noResultsMessageResource: Int) {
    // Neither INBOX nor SENT should be deletable, and TRASH should be deletable
    INBOX(R.string.title_inbox, false, R.string.box_name_inbox,
            R.menu.inbox_bottom_nav, R.string.no_results_inbox),
    /**
     * Declaration order matters to anything that relies on ordinal or values(), so new boxes
     * belong at the end.
     */
    SENT(R.string.title_sent, false, R.string.box_name_sent,
            R.menu.sent_bottom_nav, R.string.no_results_sent),
    TRASH(R.string.title_trash, true, R.string.box_name_trash,
            R.menu.trash_bottom_nav, R.string.no_results_trash);

    fun canDelete(): Boolean = canDelete

    fun getBoxName(context: Context): String = context.getString(boxNameResource)

    /**
     * The cache name comes from the localized title, so the same box uses a different file per
     * locale, e.g. a title of "Inbox" gives "Inbox-cache".
     */
    fun getMessageListCacheFileName(context: Context): String = "${getTitle(context)}-cache"

    fun getTitle(context: Context): String = context.getString(titleResource)

    /**
     * Clears this [MessageListType]'s cache folder from the app's local storage
     *
     * @param context The [Context] to be used
     */
    suspend fun invalidateCacheFolder(context: Context) {
        invalidateCache(getMessageListCacheFileName(context), context)
    }

    /**
     * Clears this [MessageListType]'s cache folder from the app's local storage in an asynchronous
     * manner.
     *
     * @param context The context used to fetch the cache
     */
    @Suppress("DeferredResultUnused")
    fun invalidateCacheFolderAsync(context: Context) {
        // The returned future is discarded, so callers cannot wait for the cache to be cleared or
        // see a failure from it.
        GlobalScope.future {
            invalidateCacheFolder(context)
        }
    }

    fun getNoResultsMessage(context: Context): String = context.getString(noResultsMessageResource)

    /**
     * @return a lambda that allows the caller to generate an instance of [Call] with the specified listener
     *
     * @param listener: callback listener that interacts with handlers when API
     * calls are successful or have failed to retrieve the message list
     */
    fun getApiLambda(listener: MessagingListApiListener): () -> Call<MessageList> {
        // The when is exhaustive over the enum, so adding a box will not compile until it has an
        // API here.
        return when (this) {
            INBOX -> {
                { HLServiceUtil.callInboxApi(listener) }
            }
            SENT -> {
                { HLServiceUtil.callOutboxApi(listener) }
            }
            TRASH -> {
                { HLServiceUtil.callTrashApi(listener) }
            }
        }
    }
}
