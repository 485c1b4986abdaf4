/*
 * Checks the two builders of RetrofitClient against a MockWebServer by making one findBelnovelUser
 * call through each. Both get the same header map, and the second also gets a body map. Requests
 * are taken back in the order they were sent. The plain call must carry both headers and no body,
 * and the body call must be a POST that carries the cookie and a JSON body holding the given map.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.BelnovelUserApi
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    @Test
    fun clientsSendTheirHeadersAndTheBodyClientItsJsonBody() {
        // use closes the server when the block ends, even when an assertion fails.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{}"))
            // One queued response per call; execute() is synchronous, so each call takes its
            // response before the next call starts.
            server.enqueue(MockResponse().setBody("{}"))
            val headers = mapOf("Cookie" to "iqh-session=s1", "Accept" to "application/json")

            RetrofitClient.getRetrofitInstance(server.url("/").toString(), headers)
                .create(BelnovelUserApi::class.java).findBelnovelUser().execute()
            RetrofitClient.getRetrofitInstanceForBody(server.url("/").toString(), headers, mapOf("baseUri" to "portal.example"))
                .create(BelnovelUserApi::class.java).findBelnovelUser().execute()

            val plain = server.takeRequest()
            assertEquals("iqh-session=s1", plain.getHeader("Cookie"))
            assertEquals("application/json", plain.getHeader("Accept"))
            // A bodySize of 0 shows the plain builder adds no body to the call.
            assertEquals(0L, plain.bodySize)
            val withBody = server.takeRequest()
            assertEquals("POST", withBody.method)
            assertEquals("iqh-session=s1", withBody.getHeader("Cookie"))
            // The body is parsed as JSON, so key order and spacing don't matter, only that
            // "baseUri" holds the given value.
            assertEquals("portal.example", JSONObject(withBody.body.readUtf8()).getString("baseUri"))
        }
    }
}
