/*
 * Extracts session tokens from a JSON response and hands them to an optional listener as a string
 * map. The "tokens" member of a successful body is turned back into text and parsed by Gson into a
 * HashMap. Transport failures and error responses are only logged, and the listener is not called
 * for them. Any response sets HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi, while
 * onFailure leaves it unset.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.newrelic.agent.android.instrumentation.Instrumented
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Instrumented
class WellnessTokenServiceCallback : Callback<JsonObject> {

    var listener: WellnessTokenServiceListener? = null
    var logger: Logger = Logger()

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        // This is set before the status check, so an error response also counts as having called
        // the API.
        HLBaseWebViewActivity.hasCalledWellnessSessionTokensApi = true
        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)
        if (response.isSuccessful && response.body() != null) {
            logger.logUserAction(
                "native_http_request",
                "success",
                nRAttributes
            )
            val jsonObject = response.body()
            // If the "tokens" field is absent or null, toString gives "null", which Gson parses as a
            // null map: the listener then gets no tokens.
            val jsonString = jsonObject?.get("tokens")
            val gson = Gson()
            // For example, tokens {"a":"x"} gives a map with key a and value x. The cast is
            // unchecked, so the values are not verified to be strings at this point.
            val data = gson.fromJson(jsonString.toString(), HashMap::class.java) as HashMap<String, String>? ?: HashMap()

            listener?.onSessionTokensApiCallSuccess(data)
        } else {
            logger.logUserAction(
                "native_http_request",
                "error",
                nRAttributes
            )
        }
    }
}
