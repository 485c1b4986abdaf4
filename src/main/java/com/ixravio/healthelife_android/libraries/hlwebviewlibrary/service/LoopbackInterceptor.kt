package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Vector

/**
 * a simple OkHttp [Interceptor] that pops queued [Response]s
 */
class LoopbackInterceptor
/**
 * @param responses - A [List] of [Response]s this interceptor will pop to satisfy [Call]s
 * @param requests - An optional storage [Vector] of [Request]s the interceptor receives
 */
(
    responses: List<Response>,
    private val requests: Vector<Request>? = null
) : Interceptor {
    // Each queued Response is handed out once, in list order; they are never reused.
    private val responseIterator: Iterator<Response>
    private var pendingThrowable: Throwable? = null

    /**
     * Creates an interceptor that throws [throwable] for every intercepted request
     */
    constructor(throwable: Throwable) : this(emptyList<Response>()) {
        this.pendingThrowable = throwable
    }

    // Runs during the primary constructor, before the throwable constructor's body sets
    // pendingThrowable.
    init {
        this.responseIterator = responses.iterator()
    }

    // The request is recorded before any throw, so tests can inspect requests that failed too.
    override fun intercept(chain: Interceptor.Chain): Response {
        requests?.add(chain.request())
        if (pendingThrowable != null) {
            throw pendingThrowable ?: Exception("Throwable inexplicably null")
        }
        return if (responseIterator.hasNext()) {
            responseIterator.next()
        } else {
            // More calls than supplied responses fail loudly instead of reaching the network.
            throw Exception("Not enough Responses supplied")
        }
    }
}
