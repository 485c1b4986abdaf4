package com.ixravio.healthelife_android.retrofitApiCallbacks

import com.ixravio.healthelife_android.interfaces.TokenServiceListener
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.model.TokenServiceResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only refresh-token exchanges use this callback, so every failure is reported as one.
 */
class TokenServiceApiCallBack(private val listener: TokenServiceListener?) :
    Callback<TokenServiceResponseModel> {

    var logger = Logger()

    /**
     * Network or conversion failures only notify the listener; nothing is logged here.
     */
    override fun onFailure(call: Call<TokenServiceResponseModel>, throwable: Throwable) {
        // true marks the failed call as a refresh-token exchange, the only kind this callback
        // serves.
        listener?.onTokenServiceCallFailure(true)
    }

    override fun onResponse(
        call: Call<TokenServiceResponseModel>,
        response: Response<TokenServiceResponseModel>
    ) {
        val body = response.body()
        // A response with no body, including non-2xx responses from Retrofit, is reported as a
        // failure and logged with its method and status code.
        if (body != null) {
            listener?.onTokenServiceCallSuccess(body)
        } else {
            listener?.onTokenServiceCallFailure(true)
            val eventAttributes = hashMapOf<String, Any>()
            // The logged event carries only the HTTP method and the status code, never the body.
            eventAttributes["param_methodType"] = call.request().method
            eventAttributes["hl_httpStatusCode"] = response.code()
            logger.logUserAction("native_http_request", "error", eventAttributes)
        }
    }
}
