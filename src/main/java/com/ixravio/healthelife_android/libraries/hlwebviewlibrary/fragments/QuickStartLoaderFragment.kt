/*
 * newInstance stores the status text in the arguments and onViewCreated reads it back into the
 * text view, so the text survives the fragment being recreated.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R

/**
 * Full-screen loader shown over the quick start while logging in: a status text over a spinner.
 */
class QuickStartLoaderFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(statusText: String) = QuickStartLoaderFragment().apply {
            val bundle = Bundle()
            // The same key is read in onViewCreated, so the two strings must match.
            bundle.putString("status_text", statusText)
            arguments = bundle
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quick_start_loader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was built without newInstance; a null status leaves the text
        // empty.
        view.findViewById<TextView>(R.id.loader_status_text).text = requireArguments().getString("status_text")
    }
}
