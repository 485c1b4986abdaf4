/*
 * Pulls the refresh and access tokens from a URL's query string, URL-decodes them when isEncoded
 * is set, and AES-decrypts each with the key. All work runs in initializers, so a wrong key or bad
 * token throws from the constructor.
 */
package com.ixravio.healthelife_android.util

import com.scottyab.aescrypt.AESCrypt
import java.net.URLDecoder

data class ParsingAccessTokens(val url: String, private val key: String, private val isEncoded: Boolean) {
    /**
     * If the parameter repeats, the last one is used; if it is absent, the whole url up to the
     * first '&' is kept.
     */
    private val urlRefreshString = url.substringAfterLast("refresh_token=").substringBefore("&")
    private val urlAccessString = url.substringAfterLast("access_token=").substringBefore("&")

    private val encryptedRefreshToken = if (isEncoded) {
        URLDecoder.decode(urlRefreshString, "UTF-8")
    } else {
        urlRefreshString
    }
    private val encryptedAccessToken = if (isEncoded) {
        URLDecoder.decode(urlAccessString, "UTF-8")
    } else {
        urlAccessString
    }

    val decryptedAccessToken: String = AESCrypt.decrypt(key, encryptedAccessToken)
    val decryptedRefreshToken: String = AESCrypt.decrypt(key, encryptedRefreshToken)
}
