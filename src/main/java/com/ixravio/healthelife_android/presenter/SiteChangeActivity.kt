package com.ixravio.healthelife_android.presenter

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.util.SiteChangeUtil

/**
 * Lists the visited sites. Tapping one selects it and signs in to it, a long press enters edit
 * mode for removing sites, and Add site searches for a site to add to the list.
 */
class SiteChangeActivity : ApplicationActivity() {

    private lateinit var sitesAdapter: SitesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_change)
        sitesAdapter = SitesAdapter(false, supportFragmentManager)
        // Deletion is enabled only on this screen, so edit mode can remove sites.
        sitesAdapter.deleteSitesEnabled = true
        sitesAdapter.shouldShowSavedSites = true
        val sites = findViewById<RecyclerView>(R.id.sites)
        sites.layoutManager = LinearLayoutManager(this)
        sites.adapter = sitesAdapter
        findViewById<Button>(R.id.addSiteButton).setOnClickListener {
            startActivity(Intent(this, SiteSearchActivity::class.java).putExtra(SiteSearchActivity.EXTRA_IS_CHANGING_SITE, true))
        }
    }

    /**
     * Reloaded on every resume, so a site added through site search shows on return.
     */
    override fun onResume() {
        super.onResume()
        // The selected site is set before the list, so the current one is marked.
        sitesAdapter.selectedSite = SiteChangeUtil.getSelectedSiteModel(this)
        sitesAdapter.addSites(SiteChangeUtil.getVisitedSites(this))
    }

    override fun onBackPressed() {
        // The first back leaves edit mode; only a second back leaves the screen.
        if (sitesAdapter.editMode) {
            sitesAdapter.editMode = false
        } else {
            super.onBackPressed()
        }
    }
}
