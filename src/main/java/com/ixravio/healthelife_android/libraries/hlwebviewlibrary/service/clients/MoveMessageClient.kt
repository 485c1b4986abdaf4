/*
 * Sends move and permanent-delete requests for messages to the messaging portal and reports each
 * outcome through a pair of LiveData per operation, one for successes and one for failures. The
 * three public suspend functions differ only in path and action flag, and all of them delegate to
 * moveMessage, which posts a form through SimpleHttpClient. Screens subscribe with a
 * LifecycleOwner, and each subscribe call swaps in fresh LiveData, so it should run before the
 * matching request starts. All state lives in this singleton and is shared by every caller.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getCookieValue
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import java.net.URLEncoder

object MoveMessageClient {

    /**
     * These are var because the lifecycle subscribe functions replace them, and a fresh
     * MutableLiveData holds no value, so a new observer is not fired by an earlier result.
     */
    private var moveTrashToInboxFailures: MutableLiveData<CompletionStatus> = MutableLiveData()

    private var moveTrashToInboxSuccesses: MutableLiveData<CompletionStatus> = MutableLiveData()

    private var moveInboxToTrashFailures: MutableLiveData<CompletionStatus> = MutableLiveData()

    private var moveInboxToTrashSuccesses: MutableLiveData<CompletionStatus> = MutableLiveData()

    private var permanentDeleteFailures: MutableLiveData<CompletionStatus> = MutableLiveData()

    private var permanentDeleteSuccesses: MutableLiveData<CompletionStatus> = MutableLiveData()

    /*
     * moves message to or from the trash folder depending on the action flag
     *
     * path is relative to the messaging base portal url
     * action flag of 0 means move message to the inbox
     * action flag of 1 moves an inbox message to the trash folder,
     * or permanently deletes a message that is already in the trash
     */
    private suspend fun moveMessage(
        context: Context,
        message: Message,
        path: String,
        actionFlag: String,
        failures: MutableLiveData<CompletionStatus>,
        successes: MutableLiveData<CompletionStatus>
    ) {
        // The LiveData pair arrives as parameters, so a result goes to the instances held when the
        // request began, even if a subscribe call replaces the fields mid-flight.
        withContext(Dispatchers.IO) {
            val requestBodyBuilder = FormBody.Builder()
            // The CSRF value goes into the form body as csrfmiddlewaretoken, alongside the Cookie
            // and Referer headers from getMessagingPostHeaders.
            val csrfValue = HLSharePreference.getIqhCsrfCookie(context).getCookieValue()

            requestBodyBuilder.add("csrfmiddlewaretoken", csrfValue)
            requestBodyBuilder.add("action_flag", actionFlag)

            val basePortalUrl = HLServiceUtil.getPortalUrl(context)
            // The IDs are form-encoded before becoming path segments, so a space becomes "+" and a
            // slash becomes "%2F" rather than an extra segment.
            val encodedPersonId = URLEncoder.encode(message.personId, "utf-8")
            val encodedMessageId = URLEncoder.encode(message.messageId, "utf-8")

            // For example, moveTrashMessageToInbox posts to the portal base, then
            // "/messaging/trash/", the encoded person ID, "/", the encoded message ID and a
            // trailing "/".
            val moveLandingPageResult = SimpleHttpClient.sendPost(
                context,
                "$basePortalUrl$path/$encodedPersonId/$encodedMessageId/",
                getMessagingPostHeaders(context, basePortalUrl),
                requestBodyBuilder.build(),
                encodedPersonId
            )

            // Only SUCCESS counts; any other status is forwarded as is. postValue is used because
            // this runs on an IO thread, and several posts before the main thread runs deliver
            // only the last one.
            if (moveLandingPageResult.completionStatus == CompletionStatus.SUCCESS) {
                successes.postValue(CompletionStatus.SUCCESS)
            } else {
                failures.postValue(moveLandingPageResult.completionStatus)
            }
        }
    }

    /**
     * Flag "1" on the inbox path moves the message to trash.
     */
    suspend fun moveInboxMessageToTrash(
        context: Context,
        messageToMove: Message
    ) {
        moveMessage(
            context,
            messageToMove,
            "/messaging",
            "1",
            moveInboxToTrashFailures,
            moveInboxToTrashSuccesses
        )
    }

    /**
     * Flag "0" on the trash path restores the message to the inbox.
     */
    suspend fun moveTrashMessageToInbox(
        context: Context,
        messageToMove: Message
    ) {
        moveMessage(
            context,
            messageToMove,
            "/messaging/trash",
            "0",
            moveTrashToInboxFailures,
            moveTrashToInboxSuccesses
        )
    }

    /**
     * This sends the same flag "1" as moveInboxMessageToTrash, but on the trash path, which the
     * flag description above treats as a permanent delete.
     */
    suspend fun permanentlyDeleteMessage(context: Context, messageToPermanentlyDelete: Message) {
        moveMessage(
            context,
            messageToPermanentlyDelete,
            "/messaging/trash",
            "1",
            permanentDeleteFailures,
            permanentDeleteSuccesses
        )
    }

    fun subscribeToDeleteMessageResults(
        lifecycleOwner: LifecycleOwner,
        onMessagePermanentlyDeleted: () -> Unit,
        onMessageNotPermanentlyDeleted: (CompletionStatus) -> Unit
    ) {
        // Observers left on the replaced instance hear only results of requests already under way,
        // so repeated subscriptions do not stack.
        permanentDeleteSuccesses = MutableLiveData()
        permanentDeleteSuccesses.observe(lifecycleOwner) {
            onMessagePermanentlyDeleted()
        }
        permanentDeleteFailures = MutableLiveData()
        permanentDeleteFailures.observe(lifecycleOwner) {
            onMessageNotPermanentlyDeleted(it)
        }
    }

    fun subscribeToMoveInboxMessageToTrashResults(
        lifecycleOwner: LifecycleOwner,
        onMessageMoved: () -> Unit,
        onMessageNotMoved: (CompletionStatus) -> Unit
    ) {
        moveInboxToTrashSuccesses = MutableLiveData()
        moveInboxToTrashSuccesses.observe(lifecycleOwner) {
            onMessageMoved()
        }
        moveInboxToTrashFailures = MutableLiveData()
        moveInboxToTrashFailures.observe(lifecycleOwner) {
            onMessageNotMoved(it)
        }
    }

    fun subscribeToMoveTrashMessageToInboxResults(
        lifecycleOwner: LifecycleOwner,
        onMessageMoved: () -> Unit,
        onMessageNotMoved: (CompletionStatus) -> Unit
    ) {
        moveTrashToInboxSuccesses = MutableLiveData()
        moveTrashToInboxSuccesses.observe(lifecycleOwner) {
            onMessageMoved()
        }
        moveTrashToInboxFailures = MutableLiveData()
        moveTrashToInboxFailures.observe(lifecycleOwner) {
            onMessageNotMoved(it)
        }
    }

    /**
     * Removes only the observers bound to this owner, from all six LiveData.
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    fun unsubscribeAll(lifecycleOwner: LifecycleOwner) {
        moveTrashToInboxFailures.removeObservers(lifecycleOwner)
        moveTrashToInboxSuccesses.removeObservers(lifecycleOwner)
        moveInboxToTrashFailures.removeObservers(lifecycleOwner)
        moveInboxToTrashSuccesses.removeObservers(lifecycleOwner)
        permanentDeleteFailures.removeObservers(lifecycleOwner)
        permanentDeleteSuccesses.removeObservers(lifecycleOwner)
    }

    /**
     * Unlike the lifecycle variant, this observes the current instances without replacing them, so
     * the observers stay active and add up across calls.
     */
    @RestrictTo(RestrictTo.Scope.TESTS)
    fun subscribeToDeleteMessageResults(
        onMessagePermanentlyDeleted: () -> Unit,
        onMessageNotPermanentlyDeleted: (CompletionStatus) -> Unit
    ) {
        permanentDeleteSuccesses.observeForever { onMessagePermanentlyDeleted() }
        permanentDeleteFailures.observeForever {
            onMessageNotPermanentlyDeleted(
                it
            )
        }
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    fun subscribeToMoveInboxMessageToTrashResults(
        onMessageMoved: () -> Unit,
        onMessageNotMoved: (CompletionStatus) -> Unit
    ) {
        moveInboxToTrashSuccesses.observeForever {
            onMessageMoved()
        }
        moveInboxToTrashFailures.observeForever {
            onMessageNotMoved(it)
        }
    }

    @RestrictTo(RestrictTo.Scope.TESTS)
    fun subscribeToMoveTrashMessageToInboxResults(
        onMessageMoved: () -> Unit,
        onMessageNotMoved: (CompletionStatus) -> Unit
    ) {
        moveTrashToInboxSuccesses.observeForever {
            onMessageMoved()
        }
        moveTrashToInboxFailures.observeForever { onMessageNotMoved(it) }
    }
}
