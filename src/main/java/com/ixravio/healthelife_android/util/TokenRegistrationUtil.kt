package com.ixravio.healthelife_android.util

import android.content.Context
import android.net.Uri
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PushNotificationRegistration
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ConsumerPushRegisterCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Registers this device's push token with the consumer push API of the portal (the push
 * registration host).
 */
class TokenRegistrationUtil(private val context: Context) {

    interface ConsumerPushRegisterApi {
        @POST
        fun register(@Url path: String, @Body registration: PushNotificationRegistration): Call<PushNotificationRegistration>
    }

    /**
     * An empty deviceId (a token refresh) registers the FCM token the messaging service stored.
     * Also creates the notification channel, since this is where push is set up. Until a portal
     * has been opened there is no host to register with; the main web view registers later.
     */
    fun callConsumerPushRegisterApi(deviceId: String) {
        NotificationSetupUtil.createNotificationChannel(context)
        if (HLSharePreference.getPushRegistrationHost(context).isEmpty()) return
        val registration = PushNotificationRegistration(
            Uri.parse(HLSharePreference.getBaseWebUrl(context)).host.orEmpty(),
            SiteChangeUtil.getLocale(context),
            "android",
            deviceId.ifEmpty { HLSharePreference.getFCMToken(context) },
            BuildVar().applicationId,
            HLSharePreference.getAllowPushNotificationBoolean(context)
        )
        val headers = mapOf(
            "Cookie" to HLSharePreference.getSessionCookie(context),
            "Content-Type" to "application/json"
        )
        RetrofitClient.getRetrofitInstance(HLServiceUtil.getPortalUrl(context), headers)
            .create(ConsumerPushRegisterApi::class.java)
            .register(BuildVar().pushRegisterPath, registration)
            .enqueue(ConsumerPushRegisterCallback())
    }
}
