package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api

import com.google.gson.JsonObject
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import retrofit2.Call
import retrofit2.http.GET

/**
 * Wellness endpoints. The session tokens come from the wellness events server; each token is
 * keyed by the base url of its service, against which the challenges and PHA calls are made.
 */
interface WellnessTokenServiceApi {

    /**
     * Raw JsonObject, because the keys are service base urls rather than fixed field names.
     */
    @GET("api/session-tokens")
    fun getWellnessSessionTokens(): Call<JsonObject>

    /**
     * Same "user" path as getPHA; the instance's base url decides which data comes back.
     */
    @GET("user")
    fun getChallenges(): Call<ChallengesModel>

    @GET("user")
    fun getPHA(): Call<PHAModel>
}
