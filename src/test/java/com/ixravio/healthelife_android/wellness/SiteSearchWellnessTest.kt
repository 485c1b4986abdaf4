package com.ixravio.healthelife_android.wellness

import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.MessagingPortal.Companion.until
import com.ixravio.healthelife_android.presenter.SiteSearchActivity
import com.ixravio.healthelife_android.presenter.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SiteSearchWellnessTest {

    @Test
    fun wellnessSearchListsNothingUntilThreeLettersAndSaysWhenNothingMatches() {
        val app = RuntimeEnvironment.getApplication()
        val backend = Backend.start()
        HLSharePreference.setHLMobileServerUrl(backend.origin(), app)
        val search = Robolectric.buildActivity(SiteSearchActivity::class.java).setup().get()
        val message = search.findViewById<TextView>(R.id.emptyMessageView)
        val list = search.findViewById<RecyclerView>(R.id.sites)
        val query = search.findViewById<SearchView>(R.id.siteSearchView)
        assertEquals(app.getString(R.string.SITE_SEARCH_SEARCH_HINT), message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)

        // The user types once the list has come; until then nothing can match.
        until { query.setQuery("", false); query.setQuery("ixr", false); list.adapter!!.itemCount == 3 }
        // The backend stops once the list has loaded, so the queries after this get no further
        // reply from it.
        backend.stop()
        assertEquals(View.GONE, message.visibility)
        query.setQuery("ix", false)
        // idle runs posted work, so the list reflects the two-letter query before it is checked.
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(app.getString(R.string.SITE_SEARCH_SEARCH_HINT), message.text.toString())
        // There is no idle before these checks: the no-results text is expected as soon as the
        // query changes.
        query.setQuery("xyz", false)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(app.getString(R.string.SITE_SEARCH_NO_SEARCH_RESULTS_FOUND), message.text.toString())
    }
}
