package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Native navigation endpoints: the EAF navigation and notification counts come from the portal,
 * the mobile site definition from the mobile server.
 */
interface NativeNavApi {

    /**
     * No leading slash, so this resolves under the base url's path, which here must be the
     * portal's.
     */
    @GET("eaf/navigation")
    fun getEAFNavResponse(): Call<EAFNav>

    /**
     * Navigation of the portal with host [baseUri], for the given platform and locale tag
     */
    @GET("mobile-site-definition")
    fun getMobileSiteDefNavResponse(
        @Query("base_uri") baseUri: String,
        @Query("platform") platform: String,
        @Query("locale") locale: String
    ): Call<MobileSiteDefNav>

    /**
     * Like the EAF call, this needs an instance built on the portal url.
     */
    @GET("notifications/summary")
    fun getNotificareResponse(): Call<NotificareResponse>
}
