package com.ixravio.healthelife_android.interfaces

import com.ixravio.healthelife_android.model.TokenServiceResponseModel

/**
 * Receives the result of the token service (access token) call.
 */
interface TokenServiceListener {
    /**
     * Receives the response model of a call that succeeded, whichever token it exchanged.
     */
    fun onTokenServiceCallSuccess(tokenServiceResponseModel: TokenServiceResponseModel)

    /**
     * @param isRefreshTokenCall true when the failed call exchanged a refresh token
     */
    fun onTokenServiceCallFailure(isRefreshTokenCall: Boolean)
}
