/*
 * Routes the result of a message list request to the MessagingListApiListener passed in. A
 * successful status with a body goes to onListApiCallSuccess. An error status, a null body or a
 * transport failure goes to onListApiCallFailure. Each path logs a "native_http_request" action
 * through Logger before calling the listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InboxApiCallback(private val inboxListener: MessagingListApiListener) : Callback<MessageList> {

    var logger: Logger = Logger()

    override fun onResponse(call: Call<MessageList>, response: Response<MessageList>) {
        val map = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        // The body is kept in a local so the null check smart-casts it and the listener never
        // receives null.
        val inboxResponse = response.body()
        if (response.isSuccessful && inboxResponse != null) {
            logger.logUserAction("native_http_request", "success", map)
            inboxListener.onListApiCallSuccess(inboxResponse)
        } else {
            logger.logUserAction("native_http_request", "error", map)
            inboxListener.onListApiCallFailure()
        }
    }

    override fun onFailure(call: Call<MessageList>, t: Throwable) {
        logger.logUserAction("native_http_request", "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t))
        inboxListener.onListApiCallFailure()
    }
}
