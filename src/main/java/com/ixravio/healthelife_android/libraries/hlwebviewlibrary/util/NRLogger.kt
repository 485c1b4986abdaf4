/*
 * Builds a parameter map for each native HTTP request and sends it to the shared logger as a
 * "native_http_request" user action marked success or error. Each overload except the last starts
 * from buildRequestParams, which stores the query-redacted URL and the method, then adds a status
 * code or an error under fixed keys. Retrofit and OkHttp responses get separate overloads because
 * they expose the request and code differently, while failures with no response are logged from a
 * Call or Request plus a Throwable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.redactQueryParameters
import okhttp3.Request
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * NR Logger for all HTTP requests that come from the native side of the app.
 */
object NRLogger {
    /**
     * Mutable so another Logger can be swapped in; every overload reads this field when it logs.
     */
    var logger: Logger = Logger()


    private fun buildRequestParams(request: Request, piiToRedact: String?): HashMap<String, Any> {
        return hashMapOf<String, Any>().also { params ->
            piiToRedact?.let {
                // Every occurrence of piiToRedact is cut from the already redacted URL, so a path
                // ending in "/users/abc" with piiToRedact "abc" is logged as ending in "/users/".
                params["param_url"] = ("${request.url.redactQueryParameters()}").replace(it, "")
            }
                ?: run {
                    params["param_url"] = "${request.url.redactQueryParameters()}"
                }
            params["param_methodType"] = request.method
        }
    }

    fun log(response: Response<*>,
            piiToRedact: String? = null,
            logOnSuccess: Boolean = true) {
        val params = buildRequestParams(response.raw().request, piiToRedact)
        if (response.isSuccessful) {
            // Failures are always logged; logOnSuccess only suppresses successful entries.
            if (logOnSuccess) {
                params["hl_httpStatusCode"] = response.code()

                logger.logUserAction(
                    "native_http_request",
                    "success",
                    params
                )
            }
        } else {
            params["param_error"] = HttpException(response)
            logger.logUserAction("native_http_request", "error", params)
        }
    }

    fun log(response: okhttp3.Response,
            piiToRedact: String? = null,
            logOnSuccess: Boolean = true) {
        val params = buildRequestParams(response.request, piiToRedact)
        if (response.isSuccessful) {
            if (logOnSuccess) {
                params["hl_httpStatusCode"] = response.code
                logger.logUserAction(
                    "native_http_request",
                    "success",
                    params
                )
            }
        } else {
            // The message reuses the redacted URL from params, e.g. "GET <url> resulted in 404 Not
            // Found".
            params["param_error"] = Exception(
                "${response.request.method} ${params["param_url"]} resulted in " +
                        "${response.code} ${response.message}"
            )
            logger.logUserAction("native_http_request", "error", params)
        }
    }

    fun log(call: Call<*>, t: Throwable, piiToRedact: String? = null) {
        val request = call.request()
        val params = buildRequestParams(request, piiToRedact)
        params["param_error"] = t.message ?: "Throwable or message was null."
        logger.logUserAction("native_http_request", "error", params)
    }

    fun log(request: Request, t: Throwable, piiToRedact: String? = null) {
        val params = buildRequestParams(request, piiToRedact)
        params["param_error"] = t.message ?: "Throwable or message was null."
        logger.logUserAction("native_http_request", "error", params)
    }

    /**
     * A two-argument call lands here rather than on the overload with a defaulted piiToRedact,
     * since Kotlin prefers the candidate needing no defaults; this one strips no PII.
     */
    fun log(call: Call<*>, t: Throwable) {
        val params = HashMap<String, Any>()
        params["param_url"] = "${call.request().url.redactQueryParameters()}"
        params["param_methodType"] = call.request().method
        params["param_error"] = t.message ?: "Throwable or message was null."
        logger.logUserAction("native_http_request", "error", params)
    }
}
