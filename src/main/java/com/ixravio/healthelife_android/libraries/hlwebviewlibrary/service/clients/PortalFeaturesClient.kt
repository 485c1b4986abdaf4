/*
 * Fetches the current portal's feature statuses from the mobile server on the IO dispatcher and
 * parses the JSON reply into PortalFeatures; any request that does not succeed gives null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.deserializeJsonSafely
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.locale
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PortalFeatures
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gets the portal feature statuses for the current portal from the mobile server.
 *
 */
internal object PortalFeaturesClient {

    suspend fun fetch(context: Context): PortalFeatures? = withContext(Dispatchers.IO) {
        val hlMobileServerUrl = HLSharePreference.getHLMobileServerUrl(context)
        // Only the host of the base web URL is sent, so a base URL whose host is h gives the query
        // base_uri=h. A string with no host leaves host null, which the template writes as the
        // text null.
        val uri = URI(HLSharePreference.getBaseWebUrl(context))
        val url = hlMobileServerUrl.plus("/portal-feature-status").plus("?base_uri=${uri.host}")
        val headers: Map<String, String> = mapOf(
                    "Cookie" to getCookieValue(context),
                    "Accept" to context.locale,
                    "Content-Type" to "application/json"
                )
        val result = SimpleHttpClient.sendGet(context, url, headers)
        // The when is the block's last expression, so its value is what fetch returns. That value
        // is null for every non-success status, and also null on success when the response or its
        // body is missing.
        when (result.completionStatus) {
            CompletionStatus.SUCCESS -> result.response?.body?.string()?.run {
                deserializeJsonSafely(PortalFeatures::class.java)
            }
            else -> null
        }
    }

}
