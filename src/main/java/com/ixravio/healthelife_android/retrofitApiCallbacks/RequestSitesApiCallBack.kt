/*
 * Receives the site-list response, passes the sites sorted by name to the listener on success, and
 * reports a failure to the listener otherwise. A response with no body also logs an error event
 * with the HTTP method and status code. A transport failure only notifies the listener. A null
 * listener drops every result.
 */
package com.ixravio.healthelife_android.retrofitApiCallbacks

import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.model.MobileAppConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestSitesApiCallBack(private val listener: RequestSitesApiListener?) :
    Callback<MobileAppConfig> {

    var logger = Logger()

    override fun onFailure(call: Call<MobileAppConfig>, throwable: Throwable) {
        listener?.onSitesLoadFailed()
    }

    override fun onResponse(
        call: Call<MobileAppConfig>,
        response: Response<MobileAppConfig>
    ) {
        // Retrofit gives a null body for non-2xx responses, so an error status such as 404 takes
        // the else branch and logs these attributes.
        val eventAttributes = hashMapOf<String, Any>()
        eventAttributes["param_methodType"] = call.request().method
        eventAttributes["hl_httpStatusCode"] = response.code()
        val body = response.body()
        if (body != null) {
            val orderedSites = body.sites.sortedWith(compareBy { it.name }).toMutableList()
            listener?.onSitesLoaded(orderedSites, orderedSites.size)
        } else {
            listener?.onSitesLoadFailed()
            logger.logUserAction("native_http_request", "error", eventAttributes)
        }
    }
}
