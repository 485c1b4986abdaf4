/*
 * Keeps the selected site and the visited-site list in shared preferences, and starts the request
 * for the site list. Selecting a site stores it as JSON and also copies its realm, zone, region,
 * theme colors and feature flags into separate preferences. Visited sites are stored as a set of
 * JSON (index, site) strings, and they come back deduplicated by index and sorted by name.
 * requestSites picks the server URL from the selected site and reports back through the context,
 * which must implement RequestSitesApiListener.
 */
package com.ixravio.healthelife_android.util

import android.content.Context
import android.text.TextUtils
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.restful.MobileServerApi
import com.ixravio.healthelife_android.retrofitApiCallbacks.RequestSitesApiCallBack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlin.jvm.JvmStatic

class SiteChangeUtil {
    companion object {

        /**
         * Builds a lower-case tag from the first configured locale, so en_US gives "en-us". A
         * locale with no country gives a trailing dash, as in "fr-".
         */
        fun getLocale(context: Context): String {
            val locale = context.resources.configuration.locales[0]
            return "${locale.language}-${locale.country}".lowercase(Locale.ROOT)
        }

        /**
         * Compares by stored index only, so in the sorted set two pairs with the same index count
         * as one.
         */
        private fun compareByIndex(a: Pair<Int, SiteModel>, b: Pair<Int, SiteModel>) = a.first.compareTo(b.first)

        @JvmStatic
        fun setFeatureFlags(site: SiteModel, context: Context) {
            // Requires a non-null features list. Each known feature name writes its isActive flag,
            // and unknown names are ignored. If a name appears twice, the later entry wins.
            site.features!!.forEach {
                when (it.feature) {
                    "eaf_nav_enabled" -> HLSharePreference.setIsEAFNavEnabledBoolean(it.isActive, context)
                    "qs_biometric_setting_enabled" -> HLSharePreference.setQSBiometricEnabledBoolean(it.isActive, context)
                    "native_nav_enabled" -> HLSharePreference.setIsNativeNavEnabledBoolean(it.isActive, context)
                    "new_nav_disabled" -> HLSharePreference.setIsNewNavDisabledBoolean(it.isActive, context)
                    "consumer_notification_service_enabled" -> HLSharePreference.setConsumerNotificationServiceEnabledBoolean(it.isActive, context)
                    else -> {}
                }
            }
        }

        /**
         * Blanks every branded color so that a site with no theme, accent or quickstart does not
         * inherit the previous site's values.
         */
        fun resetSiteJsonTheming(context: Context) {
            HLSharePreference.setBrandedPrimaryColor("", context)
            HLSharePreference.setBrandedSecondaryColor("", context)
            HLSharePreference.setBrandedAccentColor("", context)
            HLSharePreference.setBrandedQuickstartColor("", context)
        }

        @JvmStatic
        fun saveCurrentSiteToVisitedSites(currentSite: SiteModel, context: Context) {
            val list = getVisitedSites(context)
            // Membership relies on SiteModel equality, so saving the same site twice does not
            // duplicate it.
            if (!list.contains(currentSite)) list.add(currentSite)
            saveVisitedSites(list, context)
        }

        // Each site is stored as a JSON (index, site) pair so the order survives the set.
        fun saveVisitedSites(sites: List<SiteModel>, context: Context) {
            val gson = Gson()
            // Indexes are renumbered from 0 on every save, so they follow the order of the given
            // list.
            val list = sites.withIndex().map { gson.toJson(it.index to it.value) }
            HLSharePreference.setVisitedSites(list.toMutableSet(), context)
        }

        @JvmStatic
        fun getVisitedSites(context: Context): MutableList<SiteModel> {
            val gson = Gson()
            val visitedSites = HLSharePreference.getVisitedSites(context)
            // A missing preference gives an empty list.
            return if (visitedSites != null) {
                val type = object : TypeToken<Pair<Int, SiteModel>>() {}.type
                // When several entries share an index, the sorted set keeps only the first one
                // read. The final name sort then overrides index order: stored (0,B),(1,A) returns
                // [A, B].
                visitedSites.map {
                    gson.fromJson<Pair<Int, SiteModel>>(it, type)
                }.toSortedSet(
                    Comparator { a: Pair<Int, SiteModel>, b: Pair<Int, SiteModel> ->
                        compareByIndex(a, b)
                    }
                ).map {
                    it.second
                }.toList().toMutableList().sortedWith(compareBy { it.name }).toMutableList()
            } else {
                mutableListOf()
            }
        }

        @JvmStatic
        fun removeCurrentSiteFromVisitedSites(currentSite: SiteModel, context: Context) {
            getVisitedSites(context).let {
                // Only the first equal entry is removed. The rest are saved again with fresh
                // indexes.
                if (it.contains(currentSite)) it.remove(currentSite)
                saveVisitedSites(it, context)
            }
        }

        @JvmStatic
        fun getSelectedSiteModel(context: Context): SiteModel {
            val serializedSite = HLSharePreference.getSelectedSiteModel(context)
            // An empty or null preference yields a default SiteModel and skips parsing.
            return if (TextUtils.isEmpty(serializedSite)) SiteModel() else {
                gson.fromJson(serializedSite, object : TypeToken<SiteModel>() {}.type)
            }
        }

        @JvmStatic
        fun getSelectedSiteBaseUrl(context: Context): String {
            return getSelectedSiteModel(context).baseUrl
        }

        @JvmStatic
        fun getSelectedSitePortalUrl(context: Context): String {
            return getSelectedSiteModel(context).portalUrl.orEmpty()
        }

        @JvmStatic
        fun getSelectedSiteIdpAuthUrl(context: Context): String {
            return getSelectedSiteModel(context).idpUrl.orEmpty()
        }

        /**
         * Reads the realm stored separately by setSelectedSiteModel, not the one inside the site
         * JSON.
         */
        @JvmStatic
        fun getSelectedRealmID(context: Context): String {
            return HLSharePreference.getSelectedSiteRealmID(context)
        }

        @JvmStatic
        fun getSelectedSiteRealmID(context: Context): String {
            return getSelectedSiteModel(context).realmId.orEmpty()
        }

        @JvmStatic
        fun getAuthClientId(site: SiteModel, context: Context): String {
            // Only an explicit true gives an empty client id; false or null give the constant.
            return when (site.isProdTest) {
                true -> ""
                else -> "YOUR_COGNITO_CLIENT_ID"
            }
        }

        @JvmStatic
        fun getAuthServerUrl(site: SiteModel, context: Context): String {
            // Only an explicit true uses the site's own tokenUrl. False or null fall back to the
            // stored auth pool URL.
            return when (site.isProdTest) {
                true -> site.tokenUrl.toString()
                else -> HLSharePreference.getAuthPoolServerUrl(context)
            }
        }

        @JvmStatic
        fun setSelectedSiteModel(currentSite: SiteModel, context: Context) {
            // The full site JSON is written first. The lines below mirror single fields into their
            // own preferences for direct reads.
            val siteToJson = gson.toJson(currentSite, object : TypeToken<SiteModel>() {}.type)
            HLSharePreference.setSelectedSiteModel(siteToJson, context)
            HLSharePreference.setSelectedSiteRealmId(currentSite.realmId, context)
            HLSharePreference.setZonePrefix(currentSite.zonePrefix, context)
            HLSharePreference.setRegion(currentSite.region, context)
            // A missing value is stored as false.
            HLSharePreference.setDisableAccountDeletion(context, currentSite.disableAccountDeletion ?: false)
            // Reset must come before the theme is applied, or a site without accent or quickstart
            // would keep the old colors.
            resetSiteJsonTheming(context)
            currentSite.theme?.let {
                HLSharePreference.setBrandedPrimaryColor(it.primary, context)
                HLSharePreference.setBrandedSecondaryColor(it.secondary, context)
                it.accent?.let { accent -> HLSharePreference.setBrandedAccentColor(accent, context) }
                it.quickstart?.let { quickstart -> HLSharePreference.setBrandedQuickstartColor(quickstart, context) }
            }
            // Runs last; if features is null it throws after all other preferences are already
            // written.
            setFeatureFlags(currentSite, context)
        }

        @JvmStatic
        fun requestSites(context: Context) {
            val selectedSite = getSelectedSiteModel(context)
            // Only an explicit true selects the prod-test server; null or false use the stored server
            // URL.
            val hlMobileUrl = if (selectedSite.isProdTest == true) {
                HLSharePreference.getProdTestMobileServerUrl(context)
            } else {
                HLSharePreference.getHLMobileServerUrl(context)
            }
            // Accept-Language comes from getLocale, e.g. "en-us".
            val headers = hashMapOf("Content-type" to "application/json", "Accept-Language" to getLocale(context))
            val siteRequest =
                RetrofitClient.getRetrofitInstance(hlMobileUrl, headers).create(MobileServerApi::class.java)
                    .getSites(BuildConfig.APPLICATION_ID)
            // A context that does not implement the listener throws ClassCastException before
            // anything is enqueued.
            val listener = context as RequestSitesApiListener
            // The request runs asynchronously, and RequestSitesApiCallBack reports the sorted
            // sites or a failure back to the context.
            siteRequest.enqueue(RequestSitesApiCallBack(listener))
        }
    }
}
