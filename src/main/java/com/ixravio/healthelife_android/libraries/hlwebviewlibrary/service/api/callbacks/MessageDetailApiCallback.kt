/*
 * Delivers one fetched message to the MessageDetailApiListener and logs the request, with the URL
 * run through maskUrl for the person and message IDs. Any unsuccessful response, whether an error
 * status or a null body, is sent into onFailure, so the error logging and
 * onMessageDetailApiCallFailure happen in one place.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.maskUrl
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessageDetailApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageDetailApiCallback(private val messageDetailApiListener: MessageDetailApiListener,
                               private val personId: String,
                               private val messageId: String) : Callback<Message> {

    var logger: Logger = Logger()

    override fun onResponse(call: Call<Message>, response: Response<Message>) {
        val messageDetailResponse = response.body()

        if (response.isSuccessful && messageDetailResponse != null) {
            // maskUrl is applied with personId and then with messageId, and the result is handed
            // to the attribute builder as the URL to log.
            val url = call.request().url.maskUrl(personId).maskUrl(messageId).toString()
            val map = HLServiceUtil.buildNewRelicSuccessAttributes(call, response, url)
            logger.logUserAction("native_http_request", "success", map)
            messageDetailApiListener.onMessageDetailApiCallSuccess(messageDetailResponse)
        } else {
            // The new Exception lets an error status or a null body reuse the logging and listener
            // call in onFailure.
            onFailure(call, Exception("Unsuccessful HTTP status code"))
        }
    }

    override fun onFailure(call: Call<Message>, t: Throwable) {
        // The masking is redone here because Retrofit also calls onFailure directly for transport
        // errors.
        val url = call.request().url.maskUrl(personId).maskUrl(messageId).toString()
        logger.logUserAction("native_http_request", "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t, url))
        messageDetailApiListener.onMessageDetailApiCallFailure()
    }
}
