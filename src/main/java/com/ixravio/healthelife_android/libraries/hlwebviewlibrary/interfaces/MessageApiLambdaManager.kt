package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import retrofit2.Call

/**
 * Holds the message API lambda in a nullable backing field, with a getter that generates the
 * default implementation if the field is null and returns it, and a setter that replaces it.
 *
 * @param messageListType The [MessageListType] of the [MessagingListApiListener]
 * @param messagingListApiListener The listener that will be bound to the default API that this object can generate
 */
class MessageApiLambdaManager(private val messageListType: MessageListType, private val messagingListApiListener: MessagingListApiListener) {

    private var apiLambda: (() -> Call<MessageList>)? = null

    fun getMessageApiLambda(): () -> Call<MessageList> {
        // The default call is chosen by messageListType, so a manager built for TRASH calls the
        // trash API unless a lambda is set.
        if (apiLambda == null) {
            apiLambda = messageListType.getApiLambda(messagingListApiListener)
        }
        // The field is not synchronized, so this guards against another thread interleaving
        // between the check and the read.
        return apiLambda ?: throw AssertionError("Set to null by another thread")
    }

    fun setMessageApiLambda(value: () -> Call<MessageList>) {
        // Replacing the lambda affects only later gets; lambdas already returned still point at
        // the previous implementation.
        apiLambda = value
    }
}
