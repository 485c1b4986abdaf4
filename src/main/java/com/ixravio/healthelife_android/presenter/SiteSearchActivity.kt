package com.ixravio.healthelife_android.presenter

import android.os.Bundle
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter
import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.util.SiteChangeUtil

/**
 * Lists the app's sites from the mobile server and filters them as the user types. Opened from the
 * change-site screen ([EXTRA_IS_CHANGING_SITE]), a tap adds the site to the visited sites instead
 * of selecting it.
 */
class SiteSearchActivity : ApplicationActivity(), RequestSitesApiListener {

    var emptyMessageView: TextView? = null
    private lateinit var sitesAdapter: SitesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_search)
        // The adapter is built before requestSites runs at the end of onCreate. The load callbacks
        // use this lateinit property and would throw if it were still unset.
        sitesAdapter = SitesAdapter(intent.getBooleanExtra(EXTRA_IS_CHANGING_SITE, false), supportFragmentManager)
        // The stored selected site is handed to the adapter before any site is loaded into it.
        sitesAdapter.selectedSite = SiteChangeUtil.getSelectedSiteModel(this)
        val sites = findViewById<RecyclerView>(R.id.sites)
        sites.layoutManager = LinearLayoutManager(this)
        sites.adapter = sitesAdapter
        emptyMessageView = findViewById(R.id.emptyMessageView)
        findViewById<SearchView>(R.id.siteSearchView).setOnQueryTextListener(SiteSearchQueryListener(this))
        // The wellness app lists no site until the user types, so it starts with the hint.
        if (BuildConfig.IS_WELLNESS_APP) {
            emptyMessageView?.visibility = View.VISIBLE
            emptyMessageView?.text = getString(R.string.SITE_SEARCH_SEARCH_HINT)
        }
        // Requested last, once the adapter and views exist, because the outcome comes back through
        // onSitesLoaded or onSitesLoadFailed on this activity.
        SiteChangeUtil.requestSites(this)
    }

    /**
     * Result of the site request started in onCreate.
     */
    override fun onSitesLoaded(sites: MutableList<SiteModel>, count: Int) {
        sitesAdapter.addSites(sites)
    }

    /**
     * Only an alert is shown; the list keeps whatever it already holds.
     */
    override fun onSitesLoadFailed() {
        NativeAlertView.showFailureMessage(this, R.string.SITE_SEARCH_LOAD_FAILED_TITLE, R.string.TRY_AGAIN_SYSTEM_ERROR_MESSAGE)
    }

    companion object {
        /**
         * Boolean extra; when it is absent it reads as false, and a tap selects the site.
         */
        const val EXTRA_IS_CHANGING_SITE = "isChangingSite"
    }
}
