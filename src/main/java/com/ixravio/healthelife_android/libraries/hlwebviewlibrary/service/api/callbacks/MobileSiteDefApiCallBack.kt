/*
 * Handles the mobile site definition response by caching its navigation data in shared preferences
 * and then notifying an optional listener. On a successful response with a body, it writes the
 * brand logo URL, the profile, primary and quick navigation lists as JSON, and the tenant key
 * through HLSharePreference, and only then calls onMobileSiteDefApiCallSuccess. Any other outcome
 * is logged as an error and reported as onMobileSiteDefApiCallFailure. The stored Context is used
 * only to reach those preferences.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefQuickNavigation
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.google.gson.reflect.TypeToken
import com.newrelic.agent.android.instrumentation.Instrumented
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Instrumented
internal class MobileSiteDefApiCallBack (private val mContext: Context) : Callback<MobileSiteDefNav> {

    /**
     * This is optional: when it is null, a successful response is still cached and logged, but
     * nothing is notified.
     */
    var listener: MobileSiteDefApiListener? = null
    var logger: Logger = Logger()

    override fun onFailure(call: Call<MobileSiteDefNav>, t: Throwable) {
        logger.logUserAction(
            "native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t)
        )
        listener?.onMobileSiteDefApiCallFailure()
    }

    override fun onResponse(call: Call<MobileSiteDefNav>, response: Response<MobileSiteDefNav>) {

        val nRAttributes: HashMap<String, Any> = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        if (response.isSuccessful && response.body() != null) {
            logger.logUserAction(
                "native_http_request",
                "success",
                nRAttributes
            )
            // Caching runs before the listener call, so a listener that reads the stored
            // navigation already sees this response's values; if any write throws, the listener is
            // never called.
            saveNavItemsToSharedPrefs(response.body()!!, mContext)
            listener?.onMobileSiteDefApiCallSuccess(response.body()!!)
        } else {
            logger.logUserAction(
                "native_http_request",
                "error",
                nRAttributes
            )
            listener?.onMobileSiteDefApiCallFailure()
        }
    }

    private fun saveNavItemsToSharedPrefs(nav: MobileSiteDefNav, context: Context) {

        // An explicit list type is passed to toJson so each element is serialized by its declared
        // MobileSiteDefNavItem fields rather than by its runtime class.
        val listType = object : TypeToken<List<MobileSiteDefNavItem>>() {}.type
        val tenantKey = nav.tenantKey

        HLSharePreference.setMobileSiteDefLogoUrl(nav.brand.logo.url, context)

        val profileNavItemsMapped = nav.navigation.profileNavigation
        val profileNavItemsJson = gson.toJson(profileNavItemsMapped, listType)
        HLSharePreference.setMobileSiteDefProfileNavItems(profileNavItemsJson, context)

        val primaryNavItemsMapped = nav.navigation.primaryNavigation
        val primaryNavItemJson = gson.toJson(primaryNavItemsMapped, listType)
        HLSharePreference.setMobileSiteDefPrimaryNavItems(primaryNavItemJson, context)

        // Quick navigation has its own element type, so it needs a separate token from the one
        // shared by the profile and primary lists.
        val listTypeQuickNav = object : TypeToken<List<MobileSiteDefQuickNavigation>>() {}.type
        val quickNavApis = nav.navigation.quickNavigation
        val quickNavItemsJson = gson.toJson(quickNavApis, listTypeQuickNav)
        HLSharePreference.setMobileSiteDefQuickNavItems(quickNavItemsJson, context)

        HLSharePreference.setMobileSiteDefTenantKey(tenantKey, context)
    }

}
