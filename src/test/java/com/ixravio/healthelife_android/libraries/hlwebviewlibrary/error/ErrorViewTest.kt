/*
 * Checks that ErrorView, added to a host with the arguments a caller sets, shows its title, text
 * and button label from those arguments. It also checks that pressing its button reports to the
 * host. The host collects each onButtonSelected call as a pair, so the test can assert that
 * exactly one call arrived with the expected values.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorViewTest {

    /** A screen hosting the error view the way the quick start and web views do. */
    class HostActivity : ApplicationActivity(), ErrorView.OnErrorPageItemSelectedListener {
        val selected = mutableListOf<Pair<String, String>>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The FrameLayout takes the CONTAINER id so the transaction in the test can place the
            // fragment in it.
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }

        override fun onButtonSelected(buttonSelected: String, errorSource: String) {
            selected += buttonSelected to errorSource
        }
    }

    @Test
    fun buttonReportsTheErrorCodeToTheHost() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The same arguments HLWebViewUtil.displayErrorView sets.
        val errorView = ErrorView().apply {
            arguments = Bundle().apply {
                putString("ERROR_TITLE_KEY", "No Internet Connection")
                putString("ERROR_TEXT_KEY", "Check your connection and try again.")
                putString("ERROR_BUTTON_END_KEY", "Retry")
                putString("ERROR_DESCRIPTION", "WEBVIEW_INTERNET_ERROR")
            }
        }
        // commitNow runs the transaction at once, so the fragment's views exist before the
        // findViewById calls below.
        activity.supportFragmentManager.beginTransaction().add(CONTAINER, errorView, "ERROR_FRAGMENT_TAG").commitNow()

        assertEquals("No Internet Connection", activity.findViewById<TextView>(R.id.error_title).text.toString())
        assertEquals("Check your connection and try again.", activity.findViewById<TextView>(R.id.error_text).text.toString())
        val button = activity.findViewById<Button>(R.id.error_button)
        assertEquals("Retry", button.text.toString())

        button.performClick()

        // The first value is the name of the button's argument key, and the second is the
        // ERROR_DESCRIPTION argument passed through unchanged.
        assertEquals(listOf("ERROR_BUTTON_END_KEY" to "WEBVIEW_INTERNET_ERROR"), activity.selected)
    }

    companion object {
        /**
         * The only requirement is that the id given to the layout matches the one used in the
         * transaction.
         */
        private const val CONTAINER = 0x7f0f0001
    }
}
