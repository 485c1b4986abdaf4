package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.DemographicsResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UserProxies
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Mobile server lookup of the proxies the signed-in user may act for, and of each one's
 * demographics.
 */
interface UserProxyApi {

    /**
     * base_uri takes a host only, as taken from the base web url's Uri.getHost(), not a full url.
     */
    @GET("user-proxies")
    fun getAllProxies(
        @Query("base_uri") baseUriHost: String,
        @Query("tenant_key") tenantKey: String
    ): Call<UserProxies?>

    /**
     * Demographics of the person [personId] at the portal with host [baseUriHost]
     */
    @GET("demographics")
    fun getDemographics(
        @Query("base_uri") baseUriHost: String,
        @Query("person_id") personId: String
    ): Call<DemographicsResponse?>
}
