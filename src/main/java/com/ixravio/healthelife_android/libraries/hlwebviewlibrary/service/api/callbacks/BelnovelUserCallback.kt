/*
 * Turns the outcome of the Belnovel user request into one logged user action and one listener
 * call. Transport failures, non-successful statuses and empty bodies all end in
 * onBelnovelUserServiceCallFailure, so the listener cannot tell them apart. Only a successful
 * response with a body reaches onBelnovelUserServiceCallSuccess.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the Belnovel user request. The constructor Context is not stored or used.
 */
class BelnovelUserCallback(mContext: Context) : Callback<BelnovelUser> {

    /**
     * If this is still null when a result arrives, the result is only logged and then dropped.
     */
    var listener: BelnovelUserListener? = null
    var logger: Logger = Logger()

    override fun onFailure(call: Call<BelnovelUser>, t: Throwable) {
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
        listener?.onBelnovelUserServiceCallFailure()
    }

    override fun onResponse(call: Call<BelnovelUser>, response: Response<BelnovelUser>) {

        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        // A successful status with an empty body counts as a failure, and this check is what the
        // !! on the body below relies on.
        if (response.isSuccessful && response.body() != null) {
            logger.logUserAction(
                "native_http_request",
                "success",
                nRAttributes
            )
            listener?.onBelnovelUserServiceCallSuccess(response.body()!!)
        } else {
            logger.logUserAction(
                "native_http_request",
                "error",
                nRAttributes
            )
            listener?.onBelnovelUserServiceCallFailure()
        }
    }
}
