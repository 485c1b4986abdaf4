package com.ixravio.healthelife_android.interfaces

import com.ixravio.healthelife_android.model.SiteModel

/**
 * Receives the sites of the app loaded from the mobile server.
 */
interface RequestSitesApiListener {
    /**
     * @param sites the sites, sorted by name
     * @param count the number of sites
     */
    fun onSitesLoaded(sites: MutableList<SiteModel>, count: Int)

    /**
     * Called when the sites could not be loaded; no list or count is passed.
     */
    fun onSitesLoadFailed()
}
