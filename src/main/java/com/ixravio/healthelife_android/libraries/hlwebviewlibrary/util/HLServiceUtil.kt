/*
 * Builds and starts the app's Retrofit requests to the portal, the mobile server and the wellness
 * token services, and builds attribute maps that describe request outcomes. Most call methods
 * follow one path: they read a session cookie or token and a base URL from HLSharePreference,
 * strip the URL's path with removePathFromBaseURL, get a client from RetrofitClient, create the
 * API interface, enqueue a callback that forwards to a listener, and return the Call so the caller
 * can cancel it. Messaging requests take their Context from the listener and their base from
 * getPortalUrl. Navigation requests take their listener from the Context itself. getPersonID and
 * getMessageDetailHtmlResponse go through SimpleHttpClient instead and hand back a result
 * directly.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.MessageListType
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Message
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MessageList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.repositories.PortalFeaturesRepository
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.CompletionStatus
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.SimpleHttpClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.MessagingApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.NativeNavApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.BelnovelUserApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.WellnessTokenServiceApi
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ChallengesApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ContactApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.EAFNavResponseCallBack
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.InboxApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.MobileSiteDefApiCallBack
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.NotificareResponseCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.OutboxApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.PhaApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.TrashApiCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.BelnovelUserCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.WellnessTokenServiceCallback
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.getMessagingGetHeaders
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.ContactApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MessagingListApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.google.gson.JsonObject
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.commons.lang3.StringUtils
import retrofit2.Call
import retrofit2.Response

/**
 * Utility class for the Retrofit API service calls.
 */
class HLServiceUtil {
    companion object {
        /**
         * Fallback text for param_error when the Throwable has no message.
         */
        private const val EXCEPTION_MESSAGE_TEXT = "Throwable or message was null."

        @JvmStatic
        fun buildMessageDetailApi(context: Context, messageListType: MessageListType, message: Message): Call<Message> {
            val boxName = messageListType.getBoxName(context)
            val headers = getMessagingGetHeaders(context)
            val retrofitClient = RetrofitClient.getRetrofitInstance(getPortalUrl(context), headers)
            val messageDetailApi = retrofitClient.create(MessagingApi::class.java)
            return messageDetailApi.getMessageDetail(boxName, message.personId, message.messageId)
        }

        @JvmStatic
        fun <T> buildNewRelicFailureAttribute(call: Call<T>, t: Throwable, urlString: String = call.request().url.toString()): HashMap<String, Any> {
            val attributesMap = HashMap<String, Any>()
            attributesMap["param_url"] = urlString
            attributesMap["param_methodType"] = call.request().method
            attributesMap["param_error"] = t.message ?: EXCEPTION_MESSAGE_TEXT
            return attributesMap
        }

        @JvmStatic
        fun <T> buildNewRelicSuccessAttributes(call: Call<T>, response: Response<T>, urlString: String = call.request().url.toString()): HashMap<String, Any> {
            val attributesMap = HashMap<String, Any>()
            attributesMap["param_url"] = urlString
            attributesMap["param_methodType"] = call.request().method
            attributesMap["hl_httpStatusCode"] = response.code()
            return attributesMap
        }

        /**
         * Make the challenges api call
         */
        @JvmStatic
        fun callChallengesApi(wellnessTokenServiceListener: WellnessTokenServiceListener, challengesUrl: String, challengesToken: String): Call<ChallengesModel> {
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"
            headers["Authorization"] = "Bearer $challengesToken"

            val retrofitClient = RetrofitClient.getRetrofitInstance(challengesUrl, headers)
            val challengesApi = retrofitClient.create(WellnessTokenServiceApi::class.java)
            val challengesModelCall = challengesApi.getChallenges()
            val callback = ChallengesApiCallback()
            callback.listener = wellnessTokenServiceListener
            challengesModelCall.enqueue(callback)
            return challengesModelCall
        }

        /**
         * Make the Contacts api call
         */
        @JvmStatic
        fun callContactApi(contactApiListener: ContactApiListener): Call<ContactList> {
            val context = contactApiListener.getListenerContext()
            val headers = getMessagingGetHeaders(context)
            val retrofitClient = RetrofitClient.getRetrofitInstance(getPortalUrl(context), headers)
            val messagingApi = retrofitClient.create(MessagingApi::class.java)
            val contactList = messagingApi.getContacts()
            val callback = ContactApiCallback(contactApiListener)
            contactList.enqueue(callback)
            return contactList
        }

        @JvmStatic
        fun callEAFNavApi(mContext: Context): Call<EAFNav> {
            val header: MutableMap<String, String> = HashMap()
            val cookie: String = HLSharePreference.getSessionCookie(mContext)
            header["Cookie"] = cookie

            val url: String = HLSharePreference.getBaseWebUrl(mContext)
            val retrofitClient = RetrofitClient.getRetrofitInstance(removePathFromBaseURL(url), header)
            val nativeNavApi = retrofitClient.create(NativeNavApi::class.java)
            val call = nativeNavApi.getEAFNavResponse()
            val callback = EAFNavResponseCallBack(mContext)
            if (mContext is EAFNavApiListener) {
                callback.listener = mContext
            }
            call.enqueue(callback)
            return call
        }

        /**
         * Make the inbox api call
         */
        @JvmStatic
        fun callInboxApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val headers = getMessagingGetHeaders(context)
            val retrofitClient = RetrofitClient.getRetrofitInstance(getPortalUrl(context), headers)
            val messagingApi = retrofitClient.create(MessagingApi::class.java)
            val messageList = messagingApi.getInbox()
            val callback = InboxApiCallback(apiListener)
            messageList.enqueue(callback)
            return messageList
        }

        @JvmStatic
        fun callMobileSiteDefApi(mContext: Context): Call<MobileSiteDefNav> {
            val headers: MutableMap<String, String> = HashMap()
            val cookie: String = HLSharePreference.getSessionCookie(mContext)
            headers["Cookie"] = cookie

            val url: String = HLSharePreference.getHLMobileServerUrl(mContext)
            val call = RetrofitClient.getRetrofitInstance(removePathFromBaseURL(url), headers).create(NativeNavApi::class.java).getMobileSiteDefNavResponse(HLWebViewUtil.getURL(
                    HLSharePreference.getBaseWebUrl(mContext)
            ).host,"android",Locale.getDefault().toLanguageTag())

            val callback = MobileSiteDefApiCallBack(mContext)
            if (mContext is MobileSiteDefApiListener) {
                callback.listener = mContext
            }
            call.enqueue(callback)
            return call
        }

        @JvmStatic
        fun callNotificareApi(mContext: Context): Call<NotificareResponse> {
            val header: MutableMap<String, String> = HashMap()
            val cookie: String = HLSharePreference.getSessionCookie(mContext)
            header["Cookie"] = cookie

            val url: String = HLSharePreference.getBaseWebUrl(mContext)
            val retrofitClient = RetrofitClient.getRetrofitInstance(removePathFromBaseURL(url), header)
            val nativeNavApi = retrofitClient.create(NativeNavApi::class.java)
            val call = nativeNavApi.getNotificareResponse()
            val callback = NotificareResponseCallback(mContext as NotificareApiListener)
            call.enqueue(callback)
            return call
        }

        /**
         * Make the outbox api call
         */
        @JvmStatic
        fun callOutboxApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val headers = getMessagingGetHeaders(context)
            val retrofitClient = RetrofitClient.getRetrofitInstance(getPortalUrl(context), headers)
            val messagingApi = retrofitClient.create(MessagingApi::class.java)
            val messageList = messagingApi.getOutbox()
            val callback = OutboxApiCallback(apiListener)
            messageList.enqueue(callback)
            return messageList
        }

        /**
         * Make the PHA api call
         */
        @JvmStatic
        fun callPhaApi(wellnessTokenServiceListener: WellnessTokenServiceListener, phaUrl: String, phaToken: String): Call<PHAModel> {
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"
            headers["Authorization"] = "Bearer $phaToken"

            val retrofitClient = RetrofitClient.getRetrofitInstance(phaUrl, headers)
            val phaApi = retrofitClient.create(WellnessTokenServiceApi::class.java)
            val call = phaApi.getPHA()
            val callback = PhaApiCallback()
            callback.listener = wellnessTokenServiceListener
            call.enqueue(callback)
            return call
        }

        /**
         * Make the trash api call
         */
        @JvmStatic
        fun callTrashApi(apiListener: MessagingListApiListener): Call<MessageList> {
            val context = apiListener.getListenerContext()
            val headers = getMessagingGetHeaders(context)
            val retrofitClient = RetrofitClient.getRetrofitInstance(getPortalUrl(context), headers)
            val messagingApi = retrofitClient.create(MessagingApi::class.java)
            val messageList = messagingApi.getTrash()
            val callback = TrashApiCallback(apiListener)
            messageList.enqueue(callback)
            return messageList
        }

        /**
         * Make the Belnovel user api call for the host of the base web url.
         */
        @JvmStatic
        fun callBelnovelUserApi(mContext: Context) {
            val sessionCookie = HLSharePreference.getSessionCookie(mContext)
            // The safe call means that if getURL returns null, url is null and the body carries a
            // null baseUri.
            val url = HLWebViewUtil.getURL(HLSharePreference.getBaseWebUrl(mContext))?.host
            val headers = mutableMapOf(
                "Cookie" to sessionCookie,
                "Content-Type" to "application/json"
            )
            // Becomes the request body through getRetrofitInstanceForBody, alongside the JSON
            // content type set in the headers.
            val belnovel = mutableMapOf("baseUri" to url)

            // The request goes to the mobile server with belnovel as its body. No Call is returned,
            // so the caller cannot cancel it.
            val call = RetrofitClient.getRetrofitInstanceForBody(
                removePathFromBaseURL(HLSharePreference.getHLMobileServerUrl(mContext)),
                headers, belnovel
            ).create(BelnovelUserApi::class.java).findBelnovelUser()

            val callback = BelnovelUserCallback(mContext)
            // As with the navigation calls, the listener is attached only when the Context
            // implements the listener interface.
            if (mContext is BelnovelUserListener) {
                callback.listener = mContext
            }
            call.enqueue(callback)
        }

        /**
         * Make the Wellness Tokens Service api call
         */
        @JvmStatic
        fun callWellnessTokensServiceApi(wellnessTokenServiceListener: WellnessTokenServiceListener, csrfToken: String): Call<JsonObject> {
            val context: Context = wellnessTokenServiceListener as Context  //Must be an instance of context. If not then it is a programming error!
            var portalUrl: String = HLSharePreference.getBaseWebUrl(context)
            portalUrl = removePathFromBaseURL(portalUrl)
            // Cookies are read from the WebView's CookieManager for the stripped portal URL, not
            // from the stored session cookie. The request therefore carries whatever the WebView
            // holds at that moment.
            val cookieStr = CookieManager.getInstance().getCookie(portalUrl)
            val headers = HashMap<String, String>()
            headers["Accept"] = "application/json"
            headers["Cookie"] = cookieStr
            // Removes every double quote from the token. For example, a token read as "abc" with
            // its quotes becomes abc.
            headers["X-Csrf-Token"] = csrfToken.replace("\"", "")

            // Get the region == if available, us if not
            var region = SiteChangeUtil.getSelectedSiteModel(context).region
            // isNullOrEmpty covers both a null region and an empty string.
            if (region.isNullOrEmpty()) {
                region = "us"
            }

            val portalUrlForWellnessServer = portalUrl.replace("consumerportal","wellnessevents.$region")
            val retrofitClient = RetrofitClient.getRetrofitInstance(portalUrlForWellnessServer, headers)
            val wellnessServerApi = retrofitClient.create(WellnessTokenServiceApi::class.java)
            val wellnessSessionTokensCall = wellnessServerApi.getWellnessSessionTokens()

            val callback = WellnessTokenServiceCallback()
            callback.listener = wellnessTokenServiceListener
            wellnessSessionTokensCall.enqueue(callback)
            return wellnessSessionTokensCall
        }

        @JvmStatic
        fun getMessageDetailHtmlResponse(context: Context, messageListType: MessageListType, message: Message): SimpleHttpClient.HttpResult {
            val headers = mutableMapOf(
                "Cookie" to HLSharePreference.getMessagingSessionCookie(context),
                "Accept" to "text/html"
            )
            // The URL is joined as plain strings: the portal base, then "/messaging", then the box
            // name, then personId and messageId separated by slashes. No separator is inserted
            // before the box name.
            val url = getPortalUrl(context) + "/messaging" + messageListType.getBoxName(context) + "/" + message.personId + "/" + message.messageId
            return SimpleHttpClient.sendGet(context, url, headers)
        }

        /**
         * Hit the home page url and get the person id for current logged in user.
         */
        fun getPersonID(mContext: Context, errorResult: MutableLiveData<CompletionStatus>): String? {
            // The person id is expected as the second path segment, right after the literal
            // segment person.
            val personIDPathSegmentIndex = 1
            val personIDloggedIn = "person"
            try {
                val requestHeaders = mapOf("Cookie" to HLSharePreference.getSessionCookie(mContext))
                val httpResult = SimpleHttpClient.sendGet(mContext, getPortalUrl(mContext) + "/home", requestHeaders)
                if (httpResult.completionStatus == CompletionStatus.SUCCESS && httpResult.response != null) {
                    // The path is read from the request attached to the response. In OkHttp that
                    // is the last request after any redirects, so a /home request that lands on a
                    // person page is parsed from the landing URL.
                    val pathSegmentsList = httpResult.response!!.request.url.pathSegments
                    // For example, the path /person/12345/home splits into person, 12345 and home,
                    // and 12345 is returned. A path with fewer than two segments, another first
                    // segment, or an empty second segment falls through to null.
                    if (pathSegmentsList.size > personIDPathSegmentIndex && pathSegmentsList[0] == personIDloggedIn && pathSegmentsList[personIDPathSegmentIndex] != "") {
                        return pathSegmentsList[personIDPathSegmentIndex]
                    }
                } else {
                    // Only a non-success status is posted. A successful response whose path does
                    // not match returns null without posting anything.
                    errorResult.postValue(httpResult.completionStatus)
                }
            } catch (e: Throwable) {
                // Any failure results in no person id.
            }
            // Reached after a non-success status, a non-matching path, or any Throwable.
            return null
        }

        /**
         * This method remove the extra portion of url path and returns only base url
         */
        @JvmStatic
        fun removePathFromBaseURL(baseURL: String): String {
            val uri = Uri.parse(baseURL)
            return if (uri.getPath() == "/") {
                uri.toString()
            } else {
                StringUtils.replace(uri.toString(), uri.getPath(), "")
            }
        }

        @JvmStatic
        fun getPortalUrl(context: Context): String {
            // The portal base comes from the push registration host, not from the base web URL,
            // and is then stripped to scheme and host.
            var portalUrl: String = HLSharePreference.getPushRegistrationHost(context)
            portalUrl = removePathFromBaseURL(portalUrl)
            return portalUrl
        }

        @JvmStatic
        fun initializePortalFeaturesRepository(context: Context): Job = GlobalScope.launch {
            PortalFeaturesRepository.initialize(context)
        }

    }
}
