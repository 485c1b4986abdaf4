@file:JvmName("HLCookieUtil")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference

/**
 * An empty header means the cookie was found under neither the base web url nor the mobile server
 * url.
 */
fun checkIfCookieExists(cookieName: String, mContext: Context): Boolean {
    return getCookieHeader(cookieName, mContext) != ""
}

/**
 * If the uri is relative, returns "/", otherwise returns the schema and authority/host.
 */
fun Uri.getBaseUrl(): String {
    return if (isRelative) {
        "/"
    } else if (isHierarchical) {
        "$scheme"+"://"+"$authority"
    } else {
        // Opaque uris such as "mailto:x" have no authority, so the whole string is used.
        this@getBaseUrl.toString()
    }
}

fun getCookieFromWebView(
    cookieName: String,
    webView: WebView
): String {
    val context = webView.context
    var cookie = getCookieHeader(cookieName, context)
    val iframeCookies = ArrayList<String>()
    // Lookup order is the stored app urls, then the page url and its base, then the iframes.
    if(cookie == "") {
        val url = webView.url
        val uri = Uri.parse(url ?: "")

        cookie = getCookieHeader(cookieName, uri)
        if(cookie == "") {
            // The callback runs asynchronously and only collects the cookies found for the iframe urls
            webView.evaluateJavascript(HLJavascriptUtil.getPageIframeUrls()) { iframeUrls ->
                val iframeUrl = iframeUrls.replace("[", "").replace("]", "").replace("\"","")

                iframeUrl.split(",").forEach {
                    val iframeUri = Uri.parse(it)

                    val iframeCookie = getCookieHeader(cookieName, iframeUri)
                    if (iframeCookie != "") {
                        iframeCookies.add(iframeCookie)
                    }
                }
            }
            // This runs before the JavaScript callback fills the list, so it normally reads an
            // empty list and the iframe cookies are not returned by this call.
            cookie = if (iframeCookies.isEmpty()) "" else iframeCookies.first()
        }
    }
    return cookie
}

/**
 * extracts the cookie entry for the given cookie name from full string of cookies [cookieString]
 *
 * @param cookieString full string of cookies; seperated by ";"
 * @param cookieName accessTokenCookie name used by the package accessing it; i.e "Merlin-Bearer"
 * @return Cookie entry "<cookieName>=<cookieValue>" for the given name, otherwise empty string
 */
fun getCookieHeader(cookieString: String?, cookieName: String): String {
    // The first entry named exactly cookieName wins, and a null string gives "".
    return cookieString?.split(";")?.map { it.trim() }?.find { it.startsWith("$cookieName=") } ?: ""
}

/**
 * extension function to read the value from a cookie entry of format "<cookieName>=<cookieValue>"
 *
 * @return cookieValue of the entry, otherwise empty string if there is no "="
 */
fun String.getCookieValue(): String =
    if (!this.contains("=")) {
        ""
    } else {
        // Everything after the first "=" is the value, so "a=b=c" yields "b=c".
        this.substringAfter("=")
    }

/**
 * extracts the cookie entry for a cookie name from a list of acceptable cookie sources [listOfCookies].
 *
 * @param listOfCookies list of unique cookies [listOfCookies] that may contain the cookie in question
 * @param cookieName accessTokenCookie name used by the package accessing it; i.e "Merlin-Bearer"
 * @return Cookie entry for the given name, otherwise empty string
 */
fun getCookieHeader(listOfCookies: List<String>, cookieName: String): String {
    // Null entries from CookieManager are joined as the text "null", which cannot start a real
    // cookie name here.
    return getCookieHeader(listOfCookies.joinToString(";"), cookieName)
}

/**
 * extracts the cookie entry for a cookie name from the cookies of the base web url and the mobile server url
 *
 * @param cookieName accessTokenCookie name used by the package accessing it; i.e "Merlin-Bearer"
 * @return cookie entry for the given name, otherwise empty string
 */
fun getCookieHeader(
    cookieName: String,
    context: Context
) = getCookieHeader(
    listOf(
        CookieManager.getInstance().getCookie(
            HLSharePreference.getBaseWebUrl(
                context
            )
        ),
        CookieManager.getInstance().getCookie(
            HLSharePreference.getHLMobileServerUrl(
                context
            )
        )
    ),
    cookieName
)

/**
 * Checks both the full uri and its scheme plus authority, since a cookie may be scoped to either.
 */
fun getCookieHeader(
    cookieName: String,
    uri: Uri
) = getCookieHeader(
    listOf(
        CookieManager.getInstance().getCookie(uri.toString()),
        CookieManager.getInstance().getCookie(uri.getBaseUrl())
    ),
    cookieName
)
