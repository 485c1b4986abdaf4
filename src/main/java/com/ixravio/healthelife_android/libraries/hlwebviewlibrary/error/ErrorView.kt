package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R

/**
 * Full-screen error page with a title, a message and one button, all taken from the arguments
 * that HLWebViewUtil.displayErrorView sets. The host activity must implement
 * [OnErrorPageItemSelectedListener].
 */
class ErrorView : Fragment() {

    /**
     * Told which button was pressed and the source code of the error shown, so the host can
     * retry or reset accordingly.
     */
    interface OnErrorPageItemSelectedListener {
        /**
         * From this page, buttonSelected is always ERROR_BUTTON_END_KEY. errorSource is empty when
         * no description argument was set.
         */
        fun onButtonSelected(buttonSelected: String, errorSource: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_error_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment has no arguments. A missing string leaves its text blank.
        val arguments = requireArguments()
        view.findViewById<TextView>(R.id.error_title).text = arguments.getString(ERROR_TITLE_KEY)
        view.findViewById<TextView>(R.id.error_text).text = arguments.getString(ERROR_TEXT_KEY)
        view.findViewById<Button>(R.id.error_button).apply {
            // The argument under ERROR_BUTTON_END_KEY is the label; the key itself is what the
            // host receives as the pressed button.
            text = arguments.getString(ERROR_BUTTON_END_KEY)
            // The activity is cast on each click, so a host without the listener throws
            // ClassCastException only when the button is pressed.
            setOnClickListener {
                (requireActivity() as OnErrorPageItemSelectedListener)
                        .onButtonSelected(ERROR_BUTTON_END_KEY, arguments.getString(ERROR_DESCRIPTION).orEmpty())
            }
        }
    }

    /**
     * These keys must match the ones the creator puts into the arguments bundle.
     */
    companion object {
        private const val ERROR_TITLE_KEY = "ERROR_TITLE_KEY"
        private const val ERROR_TEXT_KEY = "ERROR_TEXT_KEY"
        private const val ERROR_BUTTON_END_KEY = "ERROR_BUTTON_END_KEY"
        private const val ERROR_DESCRIPTION = "ERROR_DESCRIPTION"
    }
}
