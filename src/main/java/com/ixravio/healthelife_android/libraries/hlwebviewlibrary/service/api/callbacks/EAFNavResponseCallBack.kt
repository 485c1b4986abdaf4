/*
 * Handles the navigation fetch. A successful response with a body is logged, its profile and
 * primary nav lists are stored as JSON in HLSharePreference, and the optional EAFNavApiListener
 * then receives the EAFNav. An error status, a null body or a transport failure logs an error and
 * calls onEAFServiceCallFailure instead. The Context passed to the constructor is used only for
 * the preference writes.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks

import android.content.Context
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil
import com.google.gson.reflect.TypeToken
import com.newrelic.agent.android.instrumentation.Instrumented
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Instrumented
class EAFNavResponseCallBack(mContext: Context) : Callback<EAFNav> {

    var logger: Logger = Logger()
    private val context: Context = mContext
    /**
     * This may stay null, in which case results are only logged and stored.
     */
    var listener: EAFNavApiListener? = null

    /**
     * Subclassing TypeToken keeps the generic MutableList<EAFNavItems> type at runtime, so Gson
     * can serialize each list with its element type.
     */
    private class NavItemsListType : TypeToken<MutableList<EAFNavItems>>()

    private fun saveNavItemsToSharedPrefs(result: EAFNav, context: Context) {
        val navItemsType = NavItemsListType().type
        val profileNavJson = gson.toJson(result.profileNav, navItemsType)
        HLSharePreference.setProfileNavItems(profileNavJson, context)
        val primaryNavJson = gson.toJson(result.primaryNav, navItemsType)
        HLSharePreference.setPrimaryNavItems(primaryNavJson, context)
    }

    override fun onFailure(call: Call<EAFNav>, t: Throwable) {
        logger.logUserAction("native_http_request",
            "error",
            HLServiceUtil.buildNewRelicFailureAttribute(call, t))

        listener?.onEAFServiceCallFailure()
    }

    override fun onResponse(call: Call<EAFNav>, response: Response<EAFNav>) {
        val map = HLServiceUtil.buildNewRelicSuccessAttributes(call, response)

        if (response.isSuccessful && response.body() != null) {

            logger.logUserAction("native_http_request", "success", map)

            // The null check above guarantees that the !! holds here.
            val eafNav = response.body()!!

            // The items are stored before the listener runs, so its callback can read the new nav
            // items.
            saveNavItemsToSharedPrefs(eafNav, context)

            listener?.onEAFServiceCallSuccess(response.body()!!)

        } else {

            logger.logUserAction("native_http_request", "error", map)

            listener?.onEAFServiceCallFailure()
        }
    }
}
