/*
 * Keeps one shared, in-memory list of the user's proxies and answers lookups from it.
 * getAllProxies fills the list in the background: it fetches the proxies first, then each proxy's
 * demographics one at a time. Until that finishes, lookups return null or 0, or return proxies
 * that have no age yet. getDisplayName depends on the list order, because it compares each proxy
 * only with the entries just before and after it.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.content.Context
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.isNotNullOrEmpty
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.GetDemographicsClient
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.clients.UserProxyClient
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Proxies {
    private var userProxy: UserProxy? = null

    fun getAllProxies(tenantKey: String, context: Context) {
        // The launch returns at once and its work is not tied to any lifecycle, so code that reads
        // the list right after this call can still see the old list or null.
        GlobalScope.launch {
            userProxy = UserProxyClient.getProxies(tenantKey, context)
            // Demographics are set on the cached Proxy objects themselves, so any caller already
            // holding a proxy sees the age once it loads.
            getProxies()?.forEach { proxy ->
                proxy.demographics =
                        GetDemographicsClient.getDemographics(context, proxy.personId)
            }
        }
    }

    fun getProxies() = userProxy?.getProxies()

    /**
     * Any position outside the list gives null; for example, with 3 proxies, both -1 and 3 return
     * null.
     */
    fun getProxy(position: Int) =
            if (position in 0 until proxyCount()) {
                getProxies()?.get(position)
            } else {
                null
            }

    fun proxyCount() = getProxies()?.size ?: 0

    fun hasProxies() = getProxies().isNotNullOrEmpty()

    fun getDisplayName(proxy: Proxy, context: Context): String {
        val position = getProxyPosition(proxy)
        return if (shouldProxyDisplayAge(position)) {
            context.getString(
                R.string.name_and_age,
                proxy.fullName,
                proxy.demographics?.personalDetails?.getAge()
            )
        } else {
            proxy.fullName
        }
    }

    /**
     * indexOf uses data-class equality and returns the first match; a proxy that is not in the
     * list gets -1, which getProxy turns into null, so no age is shown.
     */
    private fun getProxyPosition(proxy: Proxy) = getProxies()?.indexOf(proxy) ?: -1

    // The age is only shown to tell apart an adjacent proxy with the same name.
    private fun shouldProxyDisplayAge(position: Int): Boolean {
        val proxy = getProxy(position) ?: return false
        val personalDetails = proxy.demographics?.personalDetails ?: return false
        // If there is no date of birth or the age is negative, only the plain name is shown.
        if (personalDetails.dateOfBirth.isNullOrEmpty() || personalDetails.getAge() < 0) {
            return false
        }
        val prevProxy = if (position != 0) getProxy(position - 1) else null
        val nextProxy =
                if (position != proxyCount() - 1) {
                    getProxy(position + 1)
                } else {
                    null
                }
        // The check ignores case, so "Ann Lee" next to "ann lee" shows the age for both; the same
        // names with another proxy between them show no age.
        if (proxy.fullName.lowercase(Locale.ROOT) == prevProxy?.fullName?.lowercase(Locale.ROOT) ||
            proxy.fullName.lowercase(Locale.ROOT) == nextProxy?.fullName?.lowercase(Locale.ROOT)
        ) {
            return true
        }
        return false
    }
}
