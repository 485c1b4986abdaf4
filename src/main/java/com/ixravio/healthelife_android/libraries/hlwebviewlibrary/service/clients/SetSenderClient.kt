/*
 * Sends a GET to the portal's messaging compose endpoint for one person on the IO dispatcher and
 * reports the outcome through two LiveData holders, one for success and one for other statuses.
 * Callers register callbacks with one of the subscribe overloads, either tied to a lifecycle owner
 * or forever, and then call setSender. Each call posts to exactly one holder, and that holder runs
 * the matching callback on the main thread.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calls the portal's messaging/compose endpoint to set the message sender for the given person
 * and publishes the outcome to subscribers.
 *
 */
object SetSenderClient {

    /**
     * Holds the last non-success status. As with any LiveData, an observer added later still
     * receives the stored value if one was already posted.
     */
    private val senderNotSetResults = MutableLiveData<CompletionStatus>()
    private val senderSetResults = MutableLiveData<CompletionStatus>()

    private fun notifySenderSet(onSenderSet: () -> Unit,
                                liveDataResult: CompletionStatus) {
        onSenderSet()
    }

    private fun notifySenderNotSet(onSenderNotSet: (CompletionStatus) -> Unit,
                                   liveDataResult: CompletionStatus) {
        onSenderNotSet(liveDataResult)
    }

    private fun notifySenderSetForever(onSenderSet: () -> Unit,
                                       liveDataResult: CompletionStatus) {
        onSenderSet()
    }

    private fun notifySenderNotSetForever(onSenderNotSet: (CompletionStatus) -> Unit,
                                          liveDataResult: CompletionStatus) {
        onSenderNotSet(liveDataResult)
    }

    /*
     * set Sender as GET /compose
     */
    suspend fun setSender(context: Context, personID: String) {
        withContext(Dispatchers.IO) {
            val baseUrl = HLServiceUtil.getPortalUrl(context)
            val encodedPersonID = URLEncoder.encode(personID, "utf-8")
            val url = buildString {
                append(baseUrl)
                append("/messaging/compose")
                append("?xhr=True")
                append("&update_auth_users=true")
                append("&personID=")
                append(encodedPersonID)
            }

            val headers = getMessagingPostHeaders(context, baseUrl)

            // The ID is URL-encoded before use, so a personID of "12 3" becomes "12+3" in the
            // query string. The encoded form is also passed to sendGet.
            val result = SimpleHttpClient.sendGet(context, url, headers, encodedPersonID)
            // postValue is used because this runs off the main thread. If several posts arrive
            // before the main thread handles them, observers see only the last value.
            if (result.completionStatus == CompletionStatus.SUCCESS) {
                senderSetResults.postValue(CompletionStatus.SUCCESS)
                return@withContext
            }
            senderNotSetResults.postValue(result.completionStatus)
        }
    }

    /**
     * Each call adds another pair of observers, so subscribing twice makes every result run both
     * callbacks twice.
     */
    fun subscribeToSetSenderResults(lifecycleOwner: LifecycleOwner,
                                    onSenderSet: () -> Unit,
                                    onSenderNotSet: (CompletionStatus) -> Unit) {
        senderSetResults.observe(lifecycleOwner) { result ->
            notifySenderSet(onSenderSet, result)
        }

        senderNotSetResults.observe(lifecycleOwner) { result ->
            notifySenderNotSet(onSenderNotSet, result)
        }

    }

    /**
     * These observers ignore lifecycle state and receive every posted result for as long as they
     * stay registered.
     */
    fun subscribeToSetSenderResults(onSenderSet: () -> Unit,
                                    onSenderNotSet: (CompletionStatus) -> Unit) {
        senderSetResults.observeForever { result ->
            notifySenderSetForever(onSenderSet, result)
        }

        senderNotSetResults.observeForever { result ->
            notifySenderNotSetForever(onSenderNotSet, result)
        }
    }

}
