/*
 * Records the result of a push registration. A status from 200 to 204 sets the shared
 * HLBaseWebViewClient.deviceRegisteredPushNotifications flag and logs "registered", and anything
 * else logs a "push" error. No listener is notified, so the flag is the only state changed.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PushNotificationRegistration
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConsumerPushRegisterCallback : Callback<PushNotificationRegistration> {
    var logger: Logger = Logger()
    override fun onFailure(call: Call<PushNotificationRegistration>, t: Throwable) {
        // A fixed text replaces a missing message, so hl_error always has a value.
        val map = mapOf(
            "hl_error" to (t.message ?: "Consumer push notification registration failed: Throwable or message was null."))
        logger.logUserAction("push", "error", map)
    }

    override fun onResponse(call: Call<PushNotificationRegistration>, response: Response<PushNotificationRegistration>) {
        val code = response.code()
        // The range is inclusive: 204 registers the device, but 205 does not.
        if (code in 200..204) {

            HLBaseWebViewClient.deviceRegisteredPushNotifications = true

            logger.logUserAction("push", "registered", null)
        } else {
            val map = mapOf(
                "hl_error" to response.message())
            logger.logUserAction("push", "error", map)
        }
    }
}
