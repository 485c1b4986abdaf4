package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/**
 * Various statuses provided in [CompletionHandler] callbacks after
 * asynchronous service operations have completed
 */
enum class CompletionStatus {
    /**
     * Represents the successful completion of an operation.
     * An HTTP response status of 2xx meets this definition.
     */
    SUCCESS,

    /**
     * The backend service is mid-deployment or is otherwise (temporarily) unavailable.
     * An HTTP response status of 503 meets this definition.
     */
    SERVICE_NOT_AVAILABLE,

    /**
     * The backend service has returned an unsuccessful HTTP response status
     * that wasn't 503.
     */
    UNEXPECTED_SERVICE_ERROR,

    /**
     * The network appears to be down or for another reason, we're not able to
     * reach the server specified by the URL.
     */
    NETWORK_ERROR,

    /**
     * An unexpected [Exception] was thrown during the completion of the operation which
     * doesn't map to one of the other [CompletionStatus] enums.  A response body nor response
     * from the server is not expected.
     */
    UNEXPECTED_EXCEPTION,

    /**
     * A successful, expected network response occurred but no additional handling was implemented
     * (such as storing a projection or realm object).
     */
    UNEXPECTED_SERVICE_RESPONSE,

    /**
     * A 401 response returned from the service.
     */
    SESSION_EXPIRED;

    /**
     * Maps raw HTTP codes and network throwables onto the statuses above; every input yields some
     * status, never null.
     */
    companion object {

        /**
         * @return an appropriate [CompletionStatus] given an [httpStatus] number
         */
        fun fromHttpStatus(httpStatus: Int): CompletionStatus =
            when (httpStatus) {
                in HTTP_2XX -> SUCCESS
                // Only 503 counts as a temporary outage; every other non-2xx code, including 401,
                // becomes UNEXPECTED_SERVICE_ERROR here, so SESSION_EXPIRED is never produced by
                // this mapping.
                HTTP_503_SERVICE_UNAVAILABLE -> SERVICE_NOT_AVAILABLE
                else -> UNEXPECTED_SERVICE_ERROR
            }

        /**
         * @return an appropriate [CompletionStatus] given a throwable [t]
         */
        fun fromNetworkThrowable(t: Throwable): CompletionStatus =
            when (t) {
                is ConnectException,
                is UnknownHostException,
                is NoRouteToHostException -> NETWORK_ERROR
                else -> UNEXPECTED_EXCEPTION
            }

        /**
         * range of HTTP success statuses - 200 to 299 (inclusive)
         */
        private val HTTP_2XX = 200..299

        /**
         * HTTP 503 Service Unavailable status
         */
        private const val HTTP_503_SERVICE_UNAVAILABLE = 503
    }
}
