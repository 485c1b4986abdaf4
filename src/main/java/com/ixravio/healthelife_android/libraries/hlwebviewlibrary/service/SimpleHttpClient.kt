package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import android.content.Context

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.NRLogger
import com.newrelic.agent.android.instrumentation.Instrumented

import java.util.UUID
import java.util.Vector
import java.util.concurrent.TimeUnit

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Holds one shared client; the loopback setters replace it, so a test that installs one affects
 * every later call through this object.
 */
@Instrumented
object SimpleHttpClient {
    private var httpClient: OkHttpClient = buildHttpClient()

    private fun buildHttpClient(): OkHttpClient {
        // Each phase may take up to 60 seconds, so a stalled connect, read and write could block
        // the calling thread for minutes in total.
        return OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .build()
    }

    private fun withCorrelationHeader(context: Context, headers: Map<String, String>): Map<String, String> {
        val supportId = HLSharePreference.getSupportId(context)
        // An empty or missing support id adds no header, so the caller's map is returned
        // unchanged.
        return if (!supportId.isNullOrEmpty()) {
            // The plus operator yields a new map; if the caller already set this key, the stored
            // support id replaces it.
            headers + ("Ixravio-Correlation-Id" to supportId)
        } else {
            headers
        }
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     *
     * @param responses List of responses to return from the http request.
     * @param requests  The request variables. Nullable: If null, nothing is added to the vector.
     */
    fun setLoopbackClient(responses: List<Response>, requests: Vector<Request>?) {
        // The loopback client is built without the 60-second timeouts of the default client.
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(LoopbackInterceptor(responses, requests))
        httpClient = builder.build()
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     *
     * @param responseInfoList Pairs of the url and the http status code of each response.
     * @param requests         The request variables. Nullable: If null, nothing is added to the vector.
     */
    fun setLoopbackClientFromUrlHttpCodePairs(responseInfoList: List<Pair<String, Int>>,  requests: Vector<Request>? = null) {
        val responses = mutableListOf<Response>()
        responseInfoList.forEach { responseInfo ->
            val request = Request.Builder()
                .url(responseInfo.first).build()

            val responseBody =
                "".toResponseBody("text/plain".toMediaTypeOrNull())

            val response = Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(responseInfo.second)
                .message("OK")
                .body(responseBody)
                .build()

            responses.add(response)
        }
        setLoopbackClient(responses, requests)
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     * Each response has status code 200 and an empty body.
     *
     * @param urls     The urls of the responses.
     * @param requests The request variables. Nullable: If null, nothing is added to the vector.
     */
    fun setLoopbackClientFromUrls(urls: List<String>, requests: Vector<Request>? = null) {
        val responses = mutableListOf<Response>()
        urls.forEach { url ->
            val request = Request.Builder()
                .url(url).build()

            val responseBody =
                "".toResponseBody("text/plain".toMediaTypeOrNull())

            val response = Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(200)
                .message("OK")
                .body(responseBody)
                .build()

            responses.add(response)
        }
        setLoopbackClient(responses, requests)
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     * The response information is a triple that contains the mime type, response body and the status code
     * @param responseInfoList The responses to contain in the response
     * @param requests The request variables. Nullable: If null, nothing is added to the vector.
     */
    fun setLoopbackClientWithResponseBodies(responseInfoList: List<Triple<String, String, Int>>, requests: Vector<Request>? = null) {
        val responses: MutableList<Response> = mutableListOf<Response>()
        responseInfoList.forEach {
            // The URL is fixed because only the mime type, body and status code of these responses
            // are meant to vary.
            val request = Request.Builder()
                .url("https://dontcare.com").build()

            val responseBody = it.second.toResponseBody((it.first).toMediaTypeOrNull())

            val response = Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(it.third)
                .message("OK")
                .body(responseBody)
                .build()
            responses.add(response)
        }
        setLoopbackClient(responses, requests)
    }

    private fun executeRequest(context: Context, request: Request, stringToRedactFromLogging: String?): HttpResult {
        var response: Response? = null
        var completionStatus = CompletionStatus.SUCCESS

        try {
            // The session check runs before every request and also refreshes the stored support
            // id, so the correlation header added to later requests comes from this check.
            completionStatus = checkSessionCookie(context) // Must call before each request with querying
            if (completionStatus == CompletionStatus.SUCCESS) {
                val httpResponse = httpClient.newCall(request).execute()
                completionStatus = CompletionStatus.fromHttpStatus(httpResponse.code)

                // Only a successful status keeps the response; on any other status the caller gets
                // a null response and must rely on completionStatus alone, so it is closed here.
                if(completionStatus == CompletionStatus.SUCCESS) {
                    response = httpResponse
                } else {
                    httpResponse.close()
                }

                // Logging happens for every executed call, including non-success ones whose
                // response is not returned.
                NRLogger.log(httpResponse, stringToRedactFromLogging)
            }
        } catch (throwable: Throwable) {
            // Any throwable, including ones from the session check's own bookkeeping, is mapped to
            // a status instead of propagating, so executeRequest never throws to its caller.
            completionStatus = CompletionStatus.fromNetworkThrowable(throwable)
            NRLogger.log(request, throwable, stringToRedactFromLogging)
        }
        return HttpResult(completionStatus, response)
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     *
     * @param exception The custom exception to return for use in mocking network fail responses.
     */
    fun setLoopbackClient(exception: Exception) {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(LoopbackInterceptor(exception))
        httpClient = builder.build()
    }

    /**
     * Sets the HttpResponse to a loopback client for use with testing within the SimpleHTTPClient logic.
     *
     * @param url      The url of the response, which has status code 200 and an empty body.
     * @param requests The request variables. Nullable: If null, nothing is added to the vector.
     */
    fun setLoopbackClient(url: String, requests: Vector<Request>? = null) {
        val request = Request.Builder()
            .url(url).build()

        val responseBody = "".toResponseBody("text/plain".toMediaTypeOrNull())

        val responses = mutableListOf<Response>()

        val response = Response.Builder()
            .protocol(Protocol.HTTP_1_1)
            .request(request)
            .code(200)
            .message("OK")
            .body(responseBody)
            .build()

        responses.add(response)
        setLoopbackClient(responses, requests)
    }

    fun checkSessionCookie(context: Context, sessionCookieOverride: String? = null): CompletionStatus {
        var completionStatus: CompletionStatus
        try {
            var userSessionCookie = sessionCookieOverride

            // An override of null falls back to the stored cookie; an empty-string override is
            // kept and leads to SESSION_EXPIRED.
            if(userSessionCookie == null) {
                userSessionCookie = HLSharePreference.getSessionCookie(context)
            }

            if (!userSessionCookie.isNullOrEmpty()) {
                // The session is probed with the portal's keep-alive, sending the stored cookie.
                val request = Request.Builder()
                    .url(HLServiceUtil.getPortalUrl(context) + "/session/keep-alive")
                    .header("Cookie", userSessionCookie)
                    .build()
                val response = httpClient.newCall(request).execute()
                // Only the headers and the status are read; closing frees the connection.
                response.close()

                val supportId = response.headers["Ixravio-Correlation-Id"]
                // When the server sends no correlation id, a fresh random UUID is stored so later
                // requests still carry a non-empty id.
                val storedSupportId = if (!supportId.isNullOrEmpty()) supportId else UUID.randomUUID().toString()

                HLSharePreference.setSupportId(storedSupportId, context)

                completionStatus = CompletionStatus.fromHttpStatus(response.code)
            } else {
                // A missing or empty cookie is treated as an expired session without any network
                // call.
                completionStatus = CompletionStatus.SESSION_EXPIRED
            }

        } catch (throwable: Throwable) {
            completionStatus = CompletionStatus.fromNetworkThrowable(throwable)
        }

        // Only SUCCESS and NETWORK_ERROR pass through; every other outcome, including an HTTP
        // error from the cookie URL, collapses to SESSION_EXPIRED so callers treat it as a lost
        // session rather than a server fault.
        return if (completionStatus != CompletionStatus.SUCCESS && completionStatus != CompletionStatus.NETWORK_ERROR) CompletionStatus.SESSION_EXPIRED else completionStatus
    }

    /**
     * @param context       The context used to read the stored session values
     * @param url           The url to be used for the call
     * @param headers       The headers of the request. If null, no headers are set.
     * @param stringToRedactFromLogging The string to redact from the network logging.
     * @return The result of calling the network. This contains completion status and the response object (if available)
     */
    fun sendGet(context: Context, url: String, headers: Map<String, String>? = null, stringToRedactFromLogging: String? = null): HttpResult {
        val builder = Request.Builder()
                .url(url)
                .get()

        // Headers, including the correlation header, are only set when a map is given; a null map
        // sends none.
        headers?.let {
            builder.headers(withCorrelationHeader(context, it).toHeaders())
        }

        val request = builder.build()

        return executeRequest(context, request, stringToRedactFromLogging)
    }

    /**
     * @param context       The context used to read the stored session values
     * @param url           The url to be used for the call
     * @param headers       The headers of the request
     * @param body          The body of the request
     * @param stringToRedactFromLogging The string to redact from the network logging.
     * @return The result of calling the network. This contains completion status and the response object (if available).
     */
    fun sendPost(context: Context, url: String, headers: Map<String, String>, body: RequestBody, stringToRedactFromLogging: String? = null): HttpResult {
        val request = Request.Builder()
            .url(url)
            .headers(withCorrelationHeader(context, headers).toHeaders())
            .post(body)
            .build()

        return executeRequest(context, request, stringToRedactFromLogging)
    }

    /**
     * response is non-null only when completionStatus is SUCCESS.
     */
    class HttpResult(val completionStatus: CompletionStatus, val response: Response?)
}
