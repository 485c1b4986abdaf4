package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.copyAndRemoveAt
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.updateMessageFromDetails
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension.encode
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension.isNotNullOrEmpty
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageAttachment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.EventEmitter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.NRLogger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.cacheContents
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.cacheMessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getCachedContents
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getCachedMessageList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.Response
import org.jsoup.Jsoup
import retrofit2.Call
import java.io.IOException

/**
 * This class is designed to help simplify the handling of a message list. It manages saving,
 * retrieving, and manipulating a List of Messages.
 */
class MessageListViewModel : ViewModel() {
    /**
     * LiveData object holding the message list.
     */
    private val messageListLiveData = MutableLiveData<List<Message>>()

    /**
     * The message list type that should be cached when the [MessageListViewModel.cacheMessageList] method is called.
     */
    lateinit var messageListType: MessageListType

    /**
     * [Call] object for Message List API call. If the message list is cached, this is not set by
     * [MessageListViewModel.getMessageList].
     */
    var listApiCall: Call<MessageList>? = null

    /**
     * [EventEmitter] that is used to emit each new Message as the contents are fetched.
     */
    val newMessageEmitter = EventEmitter<Message>()

    init {
        resetView()
    }

    /**
     * Sets messageListLiveData to an skeleton-sized list of empty messages.
     * This gives the appearance of a listView that is fetching messages.
     */
    fun resetView() {
        // postValue is used rather than setting the value so this can run from init on any thread.
        // The skeleton list is applied later on the main thread, so value can still be null right
        // after construction.
        messageListLiveData.postValue(createSkeletonList(SKELETON_LIST_SIZE))
    }

    /**
     * Saves the given [messageList] to the message list directory associated with the current [MessageListType].
     */
    private suspend fun saveMessageList(messageList: List<Message>, context: Context) {
        cacheMessageList(messageList, messageListType.getMessageListCacheFileName(context), context)
    }

    /**
     * Creates a list of skeleton messages (Messages with null properties) of the given [size].
     */
    private fun createSkeletonList(size: Int): List<Message> {
        // Each slot gets its own Message instance, so SKELETON_LIST_SIZE = 8 yields eight distinct
        // empty messages.
        return MutableList(size) { Message() }
    }

    /**
     * Updates LiveData with [messageList] and saves it to the cache folder with the current [MessageListType].
     */
    private suspend fun postMessageList(messageList: List<Message>, context: Context) {
        // The posted list reaches observers later on the main thread, so reading
        // messageListLiveData.value straight after this may still return the previous list. The
        // cache is written from the argument, not from LiveData.
        messageListLiveData.postValue(messageList)
        saveMessageList(messageList, context)
    }

    /**
     * Saves the contents of LiveData to the cache folder with the current [MessageListType].
     *
     * If [messageListLiveData] has no contents, this method does nothing.
     */
    suspend fun cacheMessageList(context: Context) {
        // This reads the current value only. A list handed to postValue that has not yet been
        // applied is not cached.
        messageListLiveData.value?.let {
            saveMessageList(it, context)
        }
    }

    /**
     * Sets LiveData to the given list.
     */
    fun setMessageList(messageList: List<Message>) {
        // Unlike postValue, assigning value must happen on the main thread, and observers and
        // value see the list immediately.
        messageListLiveData.value = messageList
    }

    /**
     * Sets the given lifecycleOwner and observer to observe changes to LiveData
     */
    fun setObserver(lifecycleOwner: LifecycleOwner, observer: Observer<List<Message>>) {
        messageListLiveData.observe(lifecycleOwner, observer)
    }

    /**
     * Delete the [Message] at the provided [position]
     */
    fun deleteMessageAt(position: Int) {
        messageListLiveData.value?.also {
            val updatedList = it.copyAndRemoveAt(position)
            messageListLiveData.postValue(updatedList)
        }
    }

    /**
     * Returns a filtered list of messages using the provided [predicate] as a filter.
     */
    fun filterList(predicate: (Message) -> Boolean): List<Message> {
        // When LiveData holds no list, the result is an empty list rather than null.
        return messageListLiveData.value?.filter(predicate).orEmpty()
    }

    /**
     * Deletes the cache folder associated with this list's message type.
     */
    suspend fun invalidateCachedList(context: Context) {
        messageListType.invalidateCacheFolder(context)
    }

    /**
     * Gets the contents of a message from its details page. This function performs a blocking
     * network request, and for this reason it should be called from inside a coroutine with an IO dispatcher.
     */
    internal fun fetchMessageDetails(message: Message, context: Context): Message? {
        // A message that already has contents is not fetched again, and null here means "nothing
        // fetched", the same result as a failed parse.
        if (message.contents.isNotNullOrEmpty()) {
            return null
        }

        // Retrieve the response from the server
        val htmlResult =
            HLServiceUtil.getMessageDetailHtmlResponse(context, messageListType, message)
        val completionStatus = htmlResult.completionStatus
        val response = htmlResult.response

        // Attempt to parse contents if the message was retrieved successfully from the server
        var parsedMessage: Message? = null
        if (completionStatus == CompletionStatus.SUCCESS && response != null) {
            try {
                parsedMessage = parseMessageDetailsHtml(message, response)
            } catch (e: Throwable) {
                // Any parse failure, including a missing path segment in an attachment link, ends
                // here and the method returns null. The log tag is personId/encoded messageId/.
                NRLogger.log(response.request, e,
                        message.personId + "/" + message.messageId.encode() + "/")
            }
        }

        return parsedMessage
    }

    /**
     * Extract data from the message details page and store in a Message object.
     * Requires the server response of the given message details page.
     *
     * @param message The message that is represented by the given response
     * @param response The server response used to parse details
     * @return A copy of the message that was passed in with all message details attached,
     * or null if the page could not be parsed
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @Throws(IOException::class)
    fun parseMessageDetailsHtml(message: Message, response: okhttp3.Response): Message? {
        response.body?.let { responseBody ->

            // string() consumes the body, so the response cannot be read a second time after this.
            val responseString = responseBody.string()
            if(responseString.isEmpty()) {
                return null
            }

            val document = Jsoup.parse(responseString, "UTF-8")
            val pageBody = document.body()

            // Only parse body if page has no alert warnings
            if(pageBody.select("div.messages-container div.alert").size > 0) {
                return null
            }

            // Gather message content
            val newMessageContent = try {
                // Takes the html of the message details div from the response html
                pageBody.select("div.message-detail div.consumer-card-item")[0].html()
            } catch (e: IndexOutOfBoundsException) {
                null
            }

            // Reply and forward URLs and attachments are set on this copy, so the message passed
            // in keeps its own fields for these.
            val updatedMessage = message.copy(contents = newMessageContent, attachments = mutableListOf())

            // Grab the html of the links (urls of new page) in the card-item div tag
            val linkElements = pageBody.select("div.consumer-card div.consumer-card-item").select("a")

            // Loop over the links and determine if they are a forward or reply URL
            linkElements.forEach { element ->
                val linkAddress = element.attr("href")

                // Links ending in neither suffix are ignored. If several links match the same
                // suffix, the last one in document order wins.
                if (linkAddress.endsWith("reply/")) {
                    updatedMessage.replyUrl = linkAddress
                } else if (linkAddress.endsWith("forward/")) {
                    updatedMessage.forwardUrl = linkAddress
                }
            }

            // Parse attachment name and link data into MessageAttachment

            // If there are no attachments, header and list will not exist. Save time and don't parse
            if(pageBody.select("div.message-detail ul > li").size > 0) {
                val allFullAttachmentNames = pageBody.select("div.message-detail ul > li div .attachment-name p")
                val attachmentNameLinkElements = pageBody.select("div.message-detail ul > li div .span-last footer a")

                val allAttachmentNames = ArrayList<String>()
                val allAttachmentLinks = ArrayList<String>()

                allFullAttachmentNames.forEach {
                    //use only the element's own text as the file name
                    val fileName = it.ownText()
                    allAttachmentNames.add(fileName)
                }

                attachmentNameLinkElements.forEach {
                    val link = it.attr("href")
                    allAttachmentLinks.add(link)
                }

                // Generate MessageAttachments for each name
                for(i in 0 until allAttachmentNames.size) {
                    val attachmentTitle = allAttachmentNames[i]

                    // Names and links are paired by index only when both lists have the same
                    // length. Otherwise every attachment keeps its title but gets an empty link and
                    // id, rather than risk pairing a name with the wrong link.
                    if (allAttachmentNames.size == allAttachmentLinks.size) {
                        val link = allAttachmentLinks[i]
                        // For a link with path /a/b/c/d/x, pathSegments is [a, b, c, d, x], and
                        // index 4 gives x. A shorter path throws here.
                        val id = Uri.parse(link).pathSegments[MEDIA_ID_PATH_SEGMENT_NUMBER]

                        updatedMessage.attachments.add(MessageAttachment(link, id, attachmentTitle))
                    } else {
                        updatedMessage.attachments.add(MessageAttachment("", "", attachmentTitle))
                    }

                    updatedMessage.hasAttachments = true
                }
            }

            return updatedMessage
        }

        return null
    }

    /**
     * Returns immediate message list in LiveData, or an empty list if LD has no contents.
     */
    fun getMessageListImmediate(): List<Message> {
        return messageListLiveData.value.orEmpty()
    }

    suspend fun getAllMessageDetails(context: Context, onFetchStarted: (() -> Unit)? = null, onFetchDone: (() -> Unit)? = null) {
        //Fetch cached data before performing network fetch
        val messageList = getMessageListImmediate()
        // This iterates the snapshot taken above. Messages are filled from cache in place before
        // any network work, so the UI can show stored contents first.
        messageList.forEach { message ->
            //Fetch any cached message content
            if (message.contents.isNullOrEmpty()) {
                //This loads the cached contents to the message
                message.getCachedContents(context)
                //Update the message in the view model
                messageListLiveData.value?.also {
                    it.updateMessageFromDetails(message)
                }
                //Tell the view to update this message
                if (message.contents != null) {
                    withContext(Dispatchers.Main) {
                        newMessageEmitter.emit(message)
                    }
                }
            }
        }

        // This stops before any network requests are built if the coroutine was cancelled during
        // the cache pass.
        yield() //If the coroutine has been cancelled, stop

        //Now that we've inflated some useful data for the UI, switch to the Default threadpool
        withContext(Dispatchers.Default) {
            //Create a list of [Deferred] message details fetch requests
            val requests = ArrayList<Deferred<Message?>>()
            // Messages that already have contents, including those just loaded from cache, produce
            // no request and are skipped.
            messageList.forEach { message ->
                val deferredMessageContent = getMessageDetailsAsync(message, context, this)

                deferredMessageContent?.also {
                    requests.add(it)
                }
            }

            //If there are requests to send, notify that fetching has started
            if(requests.isNotEmpty()) {
                // onFetchStarted and onFetchDone fire only when at least one request exists, and
                // both run on the main thread.
                withContext(Dispatchers.Main) {
                    onFetchStarted?.invoke()
                }
            }

            //Process the requests in chunks of DETAIL_API_CALLS_AT_ONCE
            for (messageChunk in requests.chunked(DETAIL_API_CALLS_AT_ONCE)) {
                //Start each of the deferred asyncs
                runBlocking {
                    messageChunk.forEach {
                        //Yield before starting each request
                        yield()
                        // Every request in the chunk is started before any is awaited, so the ten
                        // calls run concurrently instead of one at a time.
                        it.start()
                    }

                    //Now that all of the asyncs have been started, wait for them to complete
                    //(one-by-one) and handle the results
                    messageChunk.forEach {
                        yield()

                        // Results are awaited in list order, so emissions follow message order
                        // even when a later request finishes first.
                        val message = it.await()

                        if (message != null) {
                            // The list in LiveData is updated in place through ListExtension, and
                            // no new list is posted. The emitter is what tells the view to redraw.
                            messageListLiveData.value?.also { list ->
                                list.updateMessageFromDetails(message)
                            }

                            //Tell updated view to update this message
                            withContext(Dispatchers.Main) {
                                newMessageEmitter.emit(message)
                            }
                        }
                    }
                }
            }

            //Notify that fetching is done if any requests were sent
            if(requests.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    onFetchDone?.invoke()
                }
            }
        }
    }

    /**
     * Creates a lazy [Deferred] that fetches the details of [message], or returns null if the message already has contents.
     */
    fun getMessageDetailsAsync(message: Message, context: Context, scope: CoroutineScope): Deferred<Message?>? {
        if (message.contents.isNotNullOrEmpty()) {
            return null
        }

        //Create the new retrofit object
        val call = HLServiceUtil.buildMessageDetailApi(context, messageListType, message)

        // The LAZY start means no network call happens when the Deferred is created. Nothing runs
        // until start() or await(), which lets the caller control how many run at once.
        return scope.async(start = CoroutineStart.LAZY) {
            //Initialize content outside of try block so it can be accessed after the call resolves
            var messageContent: Message? = null

            try {
                val response = call.execute()
                NRLogger.log(response, message.personId + "/" + message.messageId.encode() + "/")
                messageContent = response.body()

                // A non-success status or an empty body both fall back to the HTML page fetch. Its
                // result, possibly null, replaces the Retrofit result.
                if (!response.isSuccessful || messageContent == null) {
                    //Fall back to OkHttp if the retrofit call failed
                    messageContent = fetchMessageDetails(message, context)
                }
            } catch (e : Throwable) {
                //Fall back to OkHttp if the retrofit call failed
                NRLogger.log(call, e)
                messageContent = fetchMessageDetails(message, context)
            }

            // Only a successfully obtained message is written to the contents cache.
            messageContent?.also {
                //Save the updated message to the cache
                cacheContents(it, context)
            }

            messageContent
        }
    }

    /**
     * Gets a list of messages either from cache (if possible) or using the provided [apiLambda].
     * If the cache has the message list, it is set as the contents of this ViewModel and the
     * details of its messages are fetched. Otherwise the result of [apiLambda] is stored in [listApiCall].
     *
     * Requires that [MessageListViewModel.messageListType] be set ahead of execution.
     */
    suspend fun getMessageList(context: Context, apiLambda: () -> Call<MessageList>, onFetchStarted: (() -> Unit)? = null, onFetchDone: (() -> Unit)? = null) {
        // This throws if messageListType has not been assigned, because it is lateinit.
        val messageListCacheFileName = messageListType.getMessageListCacheFileName(context)
        val messages = getCachedMessageList(messageListCacheFileName, context)

        // On a cache miss, the Call is only created and stored in listApiCall, and executing it is
        // left to the caller. onFetchStarted runs on the calling context, and onFetchDone is never
        // invoked on this path.
        if (messages == null) {
            onFetchStarted?.invoke()
            withContext(Dispatchers.IO) {
                listApiCall = apiLambda.invoke()
            }
            return
        }

        // This runs on Main because setMessageList assigns value directly. Details are then
        // fetched for the cached messages that still lack contents.
        withContext(Dispatchers.Main) {
            setMessageList(messages)
        }

        //At this point in time, we know that the cached list of messages has been returned without errors.
        //We will now use the cached list to fetch updated data from the server
        getAllMessageDetails(context, onFetchStarted, onFetchDone)
    }

    companion object {
        /**
         * Index of the path segment holding the referenced file's id in an attachment link.
         */
        const val MEDIA_ID_PATH_SEGMENT_NUMBER = 4

        /**
         * Number of message skeletons to be fed when clearing view.
         */
        const val SKELETON_LIST_SIZE = 8

        /**
         * Number of detail API calls to send at once when fetching details for every message
         */
        const val DETAIL_API_CALLS_AT_ONCE = 10
    }
}
