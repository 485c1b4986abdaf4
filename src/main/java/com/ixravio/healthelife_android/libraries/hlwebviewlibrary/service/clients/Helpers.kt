/*
 * Builds shared request pieces for the service clients: multipart formset metadata, header maps
 * made from cookies stored in HLSharePreference, and a suspending wrapper that runs a Retrofit
 * call off the main thread. The header builders read the stored cookies each time they are called.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.getCookieValue
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.NRLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.Call

internal fun addAttachmentMetadataParts(multipartBodyBuilder: MultipartBody.Builder, totalForms: Int): MultipartBody {
    // Appends the formset management fields after the parts the caller already added, then builds
    // the body. For example, totalForms 2 sends TOTAL_FORMS "2", INITIAL and MIN "0", and MAX
    // "1000".
    multipartBodyBuilder.addFormDataPart("attachment-formset-TOTAL_FORMS", totalForms.toString())
        .addFormDataPart("attachment-formset-INITIAL_FORMS", "0")
        .addFormDataPart("attachment-formset-MIN_NUM_FORMS", "0")
        .addFormDataPart("attachment-formset-MAX_NUM_FORMS", "1000")
    return multipartBodyBuilder.build()
}

internal suspend fun <T> Call<T?>.executeRetrofitCall(tag: String? = null): T? {
    // The blocking execute runs on the IO dispatcher, so callers may suspend here from the main
    // thread.
    return withContext(Dispatchers.IO) {
        try {
            val response = this@executeRetrofitCall.execute()
            if (response.isSuccessful) {
                NRLogger.log(response, tag)
                // A successful response with no body also yields null, so callers cannot tell it
                // apart from a failure.
                response.body()
            } else {
                NRLogger.log(response, tag)
                null
            }
        } catch (t: Throwable) {
            // Any Throwable from execute is logged against the call and turned into null.
            NRLogger.log(this@executeRetrofitCall, t)
            null
        }
    }
}

internal fun getAttachmentHeaders(context: Context, baseUrl: String): HashMap<String, String> {
    return hashMapOf(
        "Cookie" to getCookieValue(context),
        "Referer" to baseUrl,
        "XMLHttpRequest" to "true",
        "X-CSRFToken" to HLSharePreference.getIqhCsrfCookie(context).getCookieValue(),
        "X-Requested-With" to "XMLHttpRequest",
        "Accept" to "application/json"
    )
}

internal fun getCookieValue(context: Context): String {
    val sessionCookie = HLSharePreference.getSessionCookie(context)
    val csrfCookie = HLSharePreference.getIqhCsrfCookie(context)
    // The CSRF cookie comes first and the session cookie second, joined by "; ".
    return csrfCookie + "; " + sessionCookie
}

internal fun getMessagingGetHeaders(context: Context): Map<String, String> {
    // GET requests send only the separate messaging session cookie.
    return mapOf("Cookie" to HLSharePreference.getMessagingSessionCookie(context), "Accept" to "application/json")
}

internal fun getMessagingPostHeaders(context: Context, baseURL: String): HashMap<String, String> {
    return hashMapOf("Cookie" to getCookieValue(context), "Referer" to baseURL)
}
