/*
 * Passes the trash message list from a Retrofit response to a MessagingListApiListener and logs
 * the outcome as a user action. A successful response with a body calls onListApiCallSuccess.
 * Transport errors, error statuses and empty bodies call onListApiCallFailure, each after logging.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The listener is required, so no outcome goes unreported.
 */
class TrashApiCallback(private val trashApiListener: MessagingListApiListener) : Callback<MessageList>
{
    var logger: Logger = Logger()

    override fun onFailure(call: Call<MessageList>, t: Throwable) {
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
        trashApiListener.onListApiCallFailure()
    }

    override fun onResponse(call: Call<MessageList>, response: Response<MessageList>) {
        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        // Reading the body into a local lets the null check smart-cast it for the success call.
        val messageList = response.body()
        if (response.isSuccessful && messageList != null) {
            logger.logUserAction("native_http_request", "success", nRAttributes)
            trashApiListener.onListApiCallSuccess(messageList)
        } else {
            logger.logUserAction("native_http_request", "error", nRAttributes)
            trashApiListener.onListApiCallFailure()
        }
    }
}
