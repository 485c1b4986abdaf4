package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser
import retrofit2.Call
import retrofit2.http.POST

/**
 * Mobile server lookup of the Belnovel tracker user; the JSON body ({"baseUri": host}) is added
 * by the client from [com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient.getRetrofitInstanceForBody].
 */
interface BelnovelUserApi {

    /**
     * Build this from the getRetrofitInstanceForBody instance, which supplies the body this call
     * has no parameter for.
     */
    @POST("belnovel/users/find")
    fun findBelnovelUser(): Call<BelnovelUser>
}
