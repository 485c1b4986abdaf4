/*
 * Reads the mobile server url and the portal's base web url from the shared preferences, builds a
 * Retrofit instance for the mobile server with the messaging GET headers, and runs the
 * demographics call through executeRetrofitCall.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import android.net.Uri

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.DemographicsResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.UserProxyApi

/**
 * Client that fetches the demographics of one person (e.g. a proxy) from the mobile server
 *
 */
object GetDemographicsClient {

    /**
     * Returns null when the call fails.
     */
    suspend fun getDemographics(context: Context, personId: String): DemographicsResponse? {
        val retrofit = RetrofitClient.getRetrofitInstance(
                HLSharePreference.getHLMobileServerUrl(context),
                getMessagingGetHeaders(context))

        // Only the host part of the portal url goes out as base_uri, with no scheme, port or path.
        val host = Uri.parse(HLSharePreference.getBaseWebUrl(context)).host
        // A portal url without a host sends an empty base_uri rather than skipping the call.
        return retrofit.create(UserProxyApi::class.java)
                .getDemographics(host ?: "", personId)
                .executeRetrofitCall()
    }
}
