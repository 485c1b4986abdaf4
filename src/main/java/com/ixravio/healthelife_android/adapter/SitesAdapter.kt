/*
 * Shows a searchable list of sites in a RecyclerView and turns a tap on a row into opening,
 * switching to or downloading that site, or into removing it from the saved list. The adapter
 * keeps the full list and a filtered list; every row count and bind reads only the filtered one,
 * and each list change ends in a notify call so rows redraw. Each SiteViewHolder chooses its click
 * handler at bind time from editMode, isChangingSite and whether the site's bundleId matches this
 * app's applicationId. The holder also listens to the onboarding alert it may show, so the alert's
 * buttons continue the login flow.
 */
package com.ixravio.healthelife_android.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.BasicDialogFragment
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity
import com.ixravio.healthelife_android.presenter.SiteChangeActivity
import com.ixravio.healthelife_android.util.BuildVar
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.PlayStoreInstance
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

/**
 * isChangingSite chooses between the switch flow and the open flow for rows of this app's own
 * sites; fragmentManager must be set for the onboarding alert to be shown.
 */
class SitesAdapter(
    private val isChangingSite: Boolean = false,
    var fragmentManager: FragmentManager? = null
) : RecyclerView.Adapter<SitesAdapter.SiteViewHolder>() {
    /**
     * Only when true does a long press on a row turn on editMode.
     */
    var deleteSitesEnabled = false
    var shouldShowSavedSites = false
    var editMode = false
        set(editMode) {
            field = editMode
            notifyDataSetChanged()
        }
    /**
     * Holds every site given to addSites; removals in the dialog edit it too, and it is what gets
     * saved as visited sites.
     */
    private val unfilteredSites: MutableList<SiteModel> = ArrayList()
    /**
     * A separate copy, so clearing or filtering it never touches unfilteredSites.
     */
    private val visibleSites: MutableList<SiteModel> = unfilteredSites.toMutableList()
    var selectedSite: SiteModel = SiteModel()
    /**
     * False only while a row is binding, so a filter call made then skips notifyDataSetChanged.
     */
    var onBindComplete = true

    fun addSites(sites: List<SiteModel>) {
        unfilteredSites.clear()
        unfilteredSites.addAll(sites)
        // filter may skip its own notify, so the notify below runs in every case.
        filter(null)
        notifyDataSetChanged()
    }

    fun clear() {
        unfilteredSites.clear()
        visibleSites.clear()
        notifyDataSetChanged()
    }

    /**
     * Rebuilds visibleSites from unfilteredSites; the adapter's position-based reads then follow
     * the new list.
     */
    fun filter(charText: String?) {
        visibleSites.clear()
        // On null or empty text a wellness app shows nothing unless shouldShowSavedSites is set;
        // other apps show every site.
        if (charText.isNullOrEmpty()) {
            if (!BuildConfig.IS_WELLNESS_APP || shouldShowSavedSites) {
                visibleSites.addAll(unfilteredSites)
            }
        } else {
            // Matching is a case-insensitive substring test on the name, so "gen" keeps "General
            // Hospital" and drops "City Clinic".
            val sequence = charText.lowercase(Locale.ROOT)
            for (site in unfilteredSites) {
                if (site.name.lowercase(Locale.ROOT).contains(sequence)) {
                    visibleSites.add(site)
                }
            }
        }
        if (onBindComplete) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return visibleSites.size
    }


    /**
     * Empties only the visible list, so a later filter or addSites shows the stored sites again.
     */
    fun hideSitesForWellness() {
        visibleSites.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        // The flag wraps bindData so that filter calls made while binding do not trigger a full
        // refresh mid-bind.
        onBindComplete = false
        val site = visibleSites[position]
        holder.bindData(site)
        onBindComplete = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.site_search_item, parent, false)
        return SiteViewHolder(view, this)
    }

    /**
     * Rows are recycled, so each bind resets click listeners and visibility of the arrow, download
     * and delete views for the current site.
     */
    class SiteViewHolder(itemView: View, adapter: SitesAdapter) :

        RecyclerView.ViewHolder(itemView), NativeAlertView.NativeAlertListener {

        private val adapter: SitesAdapter = adapter

        /**
         * Used for this app's sites while changing site: the tap saves the site as visited, leaves
         * edit mode and starts SiteChangeActivity.
         */
        private fun bindSiteSwitchClick(itemView: View, adapter: SitesAdapter, site: SiteModel) {
            val downloadButton = itemView.findViewById<TextView>(R.id.downloadButton)
            downloadButton.visibility = View.GONE
            val arrow = itemView.findViewById<ImageView>(R.id.arrow)
            arrow.visibility = View.VISIBLE
            itemView.setOnClickListener {
                SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
                adapter.editMode = false
                val siteChangePageIntent = Intent(itemView.context, SiteChangeActivity::class.java)
                itemView.context.startActivity(siteChangePageIntent)
            }
        }

        /**
         * Used for sites whose bundleId is not this app's; the arrow is swapped for a download
         * button.
         */
        private fun bindPlayStoreClick(itemView: View, bundleId: String) {
            val arrow = itemView.findViewById<ImageView>(R.id.arrow)
            arrow.visibility = View.GONE
            val downloadButton = itemView.findViewById<TextView>(R.id.downloadButton)
            downloadButton.visibility = View.VISIBLE
            itemView.setOnClickListener {
                val playStoreUrl = PlayStoreInstance.buildPlayStoreURL(bundleId)
                // The URL is built from the site's bundleId and passed to buildPlayStoreIntent
                // with the row's context.
                PlayStoreInstance.buildPlayStoreIntent(itemView.context, playStoreUrl)
            }
        }

        /**
         * With showCancel false the dialog only informs, and its single button removes nothing;
         * with true the positive button deletes this row's site.
         */
        private fun showRemoveSiteDialog(
            adapter: SitesAdapter,
            itemView: View,
            titleId: Int,
            messageId: Int,
            buttonMessage: Int,
            showCancel: Boolean
        ) {
            val builder = AlertDialog.Builder(itemView.rootView.context)
            builder.setTitle(titleId)
            builder.setMessage(messageId)
            // The position is read when the button is tapped, so it points at the row as it is
            // then, not at bind time.
            builder.setPositiveButton(buttonMessage) { dialogInterface, i ->
                if (showCancel) {
                    // Remove from the visible and the full list, then persist the full list as the
                    // visited sites, so sites a filter hides are kept.
                    adapter.unfilteredSites.remove(adapter.visibleSites.removeAt(adapterPosition))
                    adapter.notifyItemRemoved(adapterPosition)
                    SiteChangeUtil.saveVisitedSites(adapter.unfilteredSites, itemView.context)
                }
            }
            builder.setCancelable(true)
            // The informing dialog has no Cancel button; tapping outside still closes it because
            // it is cancelable.
            if (showCancel) {
                builder.setNegativeButton(R.string.CANCEL) { dialogInterface, i -> }
            }
            builder.create()
            builder.show()
        }

        /**
         * Used for this app's sites when picking a site; the path taken depends on whether a cloud
         * session cookie is present.
         */
        private fun bindSiteOpenClick(itemView: View, site: SiteModel) {
            val downloadButton = itemView.findViewById<TextView>(R.id.downloadButton)
            downloadButton.visibility = View.GONE
            val arrow = itemView.findViewById<ImageView>(R.id.arrow)
            arrow.visibility = View.VISIBLE
            itemView.setOnClickListener {
                SiteChangeUtil.setSelectedSiteModel(site, itemView.context)
                // With a live session, tapping the current site only shows a message; any other
                // site sets the biometric prompt flag, cleans up the session and restarts
                // QuickStartViewActivity.
                if (HLBaseWebViewClient.isCloudSessionCookiePresent) {
                    if (site == adapter.selectedSite) {
                        Snackbar.make(itemView, itemView.context.getString(R.string.LOGGED_IN_MESSAGE), Snackbar.LENGTH_LONG).show()
                    } else {
                        QuickStartViewActivity.shouldPromptForBiometrics = true
                        HealtheLifeUtil.performSessionCleanUp()
                        HealtheLifeUtil.startQuickStartActivity(itemView.context)
                    }
                } else {
                    val realmId = site.realmId
                    // A site with no realmId is saved as visited and the main web view service is
                    // started with false.
                    if (realmId.isNullOrEmpty()) {
                        SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
                        HealtheLifeUtil.startMainWebViewService(false, itemView.context)
                    } else {
                        SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
                        // The onboarding alert is shown only once per base URL, and only when the
                        // site has an onboarding URL and fragmentManager is set.
                        if (StringExtension.isNotNullOrEmpty(site.onboardingUrl) && adapter.fragmentManager != null && !HLSharePreference.getHasOnboardingAlertShown(site.baseUrl, itemView.context)) {
                            // This holder is the alert's listener, so its button callbacks below
                            // decide how login starts.
                            val alert: BasicDialogFragment = HealtheLifeUtil.buildOnboardingAlert(this, itemView.context)
                            alert.showAllowingStateLoss(adapter.fragmentManager!!, "ONBOARDING_DIALOG")
                        } else {
                            // The site is a realm-enabled site.
                            HealtheLifeUtil.startLoginWebViewActivity(itemView.context, false)
                        }
                    }
                }
            }
        }

        /**
         * Sets the texts, the selected-site marker and then the click behaviour for the current
         * mode.
         */
        fun bindData(site: SiteModel) {
            itemView.findViewById<TextView>(R.id.title).text = site.name
            if (!BuildConfig.IS_WELLNESS_APP) {
                // Wellness builds leave the base URL text as the layout or a recycled row set it.
                itemView.findViewById<TextView>(R.id.baseUrl).text = site.baseUrl
            }
            // The marker is compared with the adapter's selectedSite through ==, so it relies on
            // SiteModel's equals.
            if (site == adapter.selectedSite) {
                itemView.findViewById<ImageView>(R.id.primarySite).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.primarySite).visibility = View.GONE
            }
            // In edit mode a tap asks to remove the site, except for the selected site, whose
            // dialog only explains that it cannot be removed.
            if (adapter.editMode) {
                itemView.setOnClickListener(null)
                itemView.findViewById<ImageView>(R.id.deleteButton).visibility = View.VISIBLE
                itemView.setOnClickListener {
                    if (site == adapter.selectedSite) {
                        showRemoveSiteDialog(
                            adapter,
                            itemView,
                            R.string.CANNOT_REMOVE_SITE_TITLE,
                            R.string.CANNOT_REMOVE_SITE_BODY,
                            R.string.OK,
                            false
                        )
                    } else {
                        showRemoveSiteDialog(
                            adapter,
                            itemView,
                            R.string.REMOVE_SITE_TITLE,
                            R.string.REMOVE_SITE_BODY,
                            R.string.DELETE,
                            true
                        )
                    }
                }
                // Both arrow and download button are hidden so only the delete icon shows in edit
                // mode.
                itemView.findViewById<TextView>(R.id.downloadButton).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.arrow).visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.deleteButton).visibility = View.GONE
                // A site whose bundleId differs from applicationId belongs to another app and
                // always leads to its store page.
                if (adapter.isChangingSite) {
                    if (BuildVar().applicationId == site.bundleId) {
                        bindSiteSwitchClick(itemView, adapter, site)
                    } else {
                        bindPlayStoreClick(itemView, site.bundleId)
                    }
                } else {
                    // we are selecting a new site.
                    if (BuildVar().applicationId == site.bundleId) {
                        bindSiteOpenClick(itemView, site)
                    } else {
                        bindPlayStoreClick(itemView, site.bundleId)
                    }
                }
            }
            // Turning on edit mode from a long press rebinds every row through the editMode
            // setter; returning true consumes the press.
            if (adapter.deleteSitesEnabled) {
                itemView.setOnLongClickListener {
                    adapter.editMode = true
                    true
                }
            }
        }

        /**
         * Both alert buttons start the login activity; the negative button passes false and the
         * positive passes true.
         */
        override fun onNegativeButtonSelected() {
            HealtheLifeUtil.startLoginWebViewActivity(itemView.context, false)
        }

        override fun onPositiveButtonSelected() {
            HealtheLifeUtil.startLoginWebViewActivity(itemView.context, true)
        }

        /**
         * The neutral button and cancelling the alert do nothing, so the user stays on the list.
         */
        override fun onNeutralButtonSelected() {

        }

        override fun onCanceled() {

        }

    }
}
