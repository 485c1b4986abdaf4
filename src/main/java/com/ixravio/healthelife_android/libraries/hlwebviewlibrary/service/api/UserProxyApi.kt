package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.UserProxies
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Mobile server lookup of the proxies the signed-in user may act for.
 */
interface UserProxyApi {

    @GET("user-proxies")
    fun getAllProxies(
        @Query("base_uri") baseUriHost: String,
        @Query("tenant_key") tenantKey: String
    ): Call<UserProxies?>
}
