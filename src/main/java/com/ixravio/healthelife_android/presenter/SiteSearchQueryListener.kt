/*
 * Filters the sites list each time the search text changes. The filter applies only once at least
 * three characters are typed. In the wellness build, the activity's empty-message view is also
 * updated.
 */
package com.ixravio.healthelife_android.presenter

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter

class SiteSearchQueryListener(private val activity: SiteSearchActivity) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false
    }

    /**
     * A query under 3 characters clears the filter by passing null. For example, "ab" passes null,
     * while "abc" passes "abc".
     */
    override fun onQueryTextChange(newText: String): Boolean {

        ((activity.findViewById(R.id.sites) as RecyclerView).adapter as SitesAdapter)
            .filter(if (newText.length >= 3) newText else null)

        if (BuildConfig.IS_WELLNESS_APP) {

            // There are three outcomes: 3 or more characters with zero items shows the no-results
            // text, under 3 characters shows the hint, and anything else hides the view.
            if (((activity.findViewById(R.id.sites) as RecyclerView).adapter as SitesAdapter)
                    .itemCount == 0 && newText.length >= 3
            ) {
                activity.emptyMessageView?.visibility = View.VISIBLE
                activity.emptyMessageView?.text =
                    activity.getString(R.string.SITE_SEARCH_NO_SEARCH_RESULTS_FOUND)
            } else if (newText.length < 3) {
                activity.emptyMessageView?.visibility = View.VISIBLE
                activity.emptyMessageView?.text =
                    activity.getString(R.string.SITE_SEARCH_SEARCH_HINT)
            } else {
                activity.emptyMessageView?.visibility = View.GONE
            }
        }
        return false
    }
}
