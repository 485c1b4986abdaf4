package com.ixravio.healthelife_android.restful

import com.ixravio.healthelife_android.model.MobileAppConfig
import com.ixravio.healthelife_android.model.TokenServiceResponseModel
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Mobile server endpoints: the app's site list, and the OAuth token exchange on the auth server.
 */
interface MobileServerApi {

    /**
     * Exchanges a refresh token for an access token (form-encoded OAuth 2 token request)
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    fun getAccessToken(
        @Field("refresh_token") refreshToken: String?,
        @Field("client_id") clientId: String,
        @Field("grant_type") grantType: String
    ): Call<TokenServiceResponseModel>

    /**
     * The configuration of the app with id [appId], with its sites
     */
    @GET("apps/{appId}/sites")
    fun getSites(@Path("appId") appId: String): Call<MobileAppConfig>
}
