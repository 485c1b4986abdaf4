/*
 * Reports the result of a Notificare request to a required listener and logs it as a user action.
 * On both failure paths the listener is notified before the log is written, while on success the
 * log comes first. A successful status with a null body is treated as a failure.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The listener is a non-null constructor argument, so every outcome reaches it, unlike the
 * callbacks that hold an optional listener field.
 */
class NotificareResponseCallback(private val notificareApiListener: NotificareApiListener) : Callback<NotificareResponse> {
    var logger: Logger = Logger()

    override fun onFailure(call: Call<NotificareResponse>, t: Throwable) {
        notificareApiListener.onNotificareCallFailure()
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
    }

    override fun onResponse(call: Call<NotificareResponse>, response: Response<NotificareResponse>) {

        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        // The body is read once into a local so that the null check smart-casts it and it can be
        // passed on without !!.
        val notificareResponse = response.body()
        if (response.isSuccessful && notificareResponse != null) {
            logger.logUserAction("native_http_request", "success", nRAttributes)
            notificareApiListener.onNotificareCallSuccess(notificareResponse)
        } else {
            notificareApiListener.onNotificareCallFailure()
            logger.logUserAction("native_http_request", "error", nRAttributes)
        }
    }
}
