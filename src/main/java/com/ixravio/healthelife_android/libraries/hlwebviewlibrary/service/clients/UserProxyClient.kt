/*
 * Asks the mobile server for a tenant's proxy users at the current portal host and returns only
 * the first one, or null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import android.net.Uri

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UserProxy
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.UserProxyApi

import retrofit2.Retrofit

/**
 * Client that fetches the proxy users for the patient and returns the first one
 *
 */
object UserProxyClient {

    suspend fun getProxies(tenantKey: String, context: Context, retrofitInstance: Retrofit? = null) : UserProxy? {

        // A Retrofit instance passed in by the caller is used as is; otherwise one is built from
        // the stored mobile server URL and headers.
        val retrofit = retrofitInstance ?: RetrofitClient.getRetrofitInstance(
                HLSharePreference.getHLMobileServerUrl(context),
                getMessagingGetHeaders(context))

        val userProxyApi = retrofit.create(UserProxyApi::class.java)
        val host = Uri.parse(HLSharePreference.getBaseWebUrl(context)).host
        // A base web URL with no host sends an empty string as the host.
        val userProxiesCall = userProxyApi.getAllProxies(host ?: "", tenantKey)
        val userProxies = userProxiesCall.executeRetrofitCall(null)
        // Null when the call yields no result, no list, or an empty list.
        return userProxies?.userProxies?.firstOrNull()
    }

}
