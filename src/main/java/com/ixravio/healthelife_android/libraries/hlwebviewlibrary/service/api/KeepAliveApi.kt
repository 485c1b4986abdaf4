package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import retrofit2.Call
import retrofit2.http.GET

/**
 * Portal heartbeat that keeps the web session alive; only the status code is read.
 */
interface KeepAliveApi {

    /**
     * Void body: success or failure is judged from the status code alone.
     */
    @GET("session/keep-alive")
    fun sendHeartBeat(): Call<Void>
}
