@file:JvmName("HttpUrlExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import okhttp3.HttpUrl

/**
 * Extension function on [HttpUrl] to remove sub paths
 *
 * @param subPathToMask the path to be redacted from the [HttpUrl]
 */
fun HttpUrl.maskUrl(subPathToMask: String): HttpUrl {
    // Only scheme and host are copied; port, query and fragment are dropped from the result.
    val builder = HttpUrl.Builder()
        .scheme(scheme)
        .host(host)
    var newPath = ""
    // Every segment equal to subPathToMask is removed, e.g. /a/secret/b with "secret" becomes a/b.
    pathSegments.filter { it != subPathToMask }.forEach { newPath += "/$it" }
    builder.addPathSegments(newPath.drop(1))

    return builder.build()
}

/**
 * Redacts query parameters in HttpUrl
 *
 * @return [HttpUrl] with redacted query paths
 */
fun HttpUrl.redactQueryParameters(): HttpUrl? {
    // Resolving the encoded path against this URL keeps scheme, host and path but drops the query.
    val builder = this.newBuilder(encodedPath)
    return builder?.build()
}
