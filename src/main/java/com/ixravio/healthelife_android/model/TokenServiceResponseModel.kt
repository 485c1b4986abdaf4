package com.ixravio.healthelife_android.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the OAuth token response; only the access token is read.
 */
data class TokenServiceResponseModel(
    @SerializedName("access_token")
    var accessToken: String = ""
)
