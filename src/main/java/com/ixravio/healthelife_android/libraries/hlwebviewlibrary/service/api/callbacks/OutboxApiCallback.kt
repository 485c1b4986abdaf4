/*
 * Delivers the outbox message list from a Retrofit response to a MessagingListApiListener and logs
 * each outcome as a user action. Transport errors, error statuses and empty bodies all end in
 * onListApiCallFailure. Only a successful response with a body calls onListApiCallSuccess.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OutboxApiCallback(private val outboxApiListener: MessagingListApiListener) : Callback<MessageList> {

    var logger: Logger = Logger()

    override fun onFailure(call: Call<MessageList>, t: Throwable) {
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
        outboxApiListener.onListApiCallFailure()
    }

    override fun onResponse(call: Call<MessageList>, response: Response<MessageList>) {

        // The attributes are built before the status check, so the same map describes both the
        // success log and the error log.
        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        val messageList = response.body()
        if (response.isSuccessful && messageList != null) {
            logger.logUserAction("native_http_request", "success", nRAttributes)
            outboxApiListener.onListApiCallSuccess(messageList)
        } else {
            logger.logUserAction("native_http_request", "error", nRAttributes)
            outboxApiListener.onListApiCallFailure()
        }
    }
}
