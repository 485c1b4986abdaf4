/*
 * Dialog fragment that asks the user to link Samsung Health, or to get it from the Play Store when
 * it is not installed. newInstance stores the opt-out flag in the arguments, and onViewCreated
 * reads it back, fills in the description and decides whether the opt-out checkbox is shown. The
 * installed check then chooses the button label and the click action: subscribing SHealthManager
 * to the data types, or building a Play Store intent. The companion flag is shared by every
 * instance in the process.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.fromHtml
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil
import com.ixravio.healthelife_android.util.PlayStoreInstance
import com.belnovel.mobile.shealth.SHealthManager

class SamsungHealthPrePrompt : BasicDialogFragment() {

    private var showOptOutCheckBox: Boolean = false
    /**
     * Package id used both for the installed check and for the Play Store URL.
     */
    private val samsungHealthPackageName: String = "com.sec.android.app.shealth"

    private fun saveOptOutPreference(optOutCheckBox: CheckBox, buttonView: CompoundButton?, isChecked: Boolean) {
        // Stores the checkbox state on every toggle, so unchecking clears the opt-out again.
        HLSharePreference.setSamsungHealthPrePromptOptOut(optOutCheckBox.context, isChecked)
    }

    private fun connectToSamsungHealth(view: View) {
        // Spreads the array into the vararg of data types. In onViewCreated the listener is set on
        // the same singleton before this click handler is attached.
        SHealthManager.getInstance().addSubscriptionsForDataTypes(*SamsungHealthUtil.SAMSUNG_HEALTH_DATA_TYPES)
    }

    private fun openPlayStore(fragment: SamsungHealthPrePrompt, connectNowButton: Button, view: View) {
        // Builds a Play Store intent from the store URL of the Samsung Health package.
        PlayStoreInstance.buildPlayStoreIntent(connectNowButton.context, PlayStoreInstance.buildPlayStoreURL(fragment.samsungHealthPackageName))
    }

    companion object {
        @JvmStatic
        fun newInstance(showOptOutCheckBox: Boolean) = SamsungHealthPrePrompt().apply {
            val bundle = Bundle()
            // This key must match the one read in onViewCreated, because a missing key reads as
            // false.
            bundle.putBoolean("show_opt_out_checkbox", showOptOutCheckBox)
            arguments = bundle
        }
        /**
         * Set to true as soon as Samsung Health is found installed, before any button press, and
         * kept for the life of the process.
         */
        var hasUserConnectedToSamsungHealth = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_samsung_health_prepromt, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // Without arguments, the default false keeps the checkbox hidden.
            showOptOutCheckBox = it.getBoolean("show_opt_out_checkbox")
        }

        // Fills the app name into the description
        requireView().findViewById<TextView>(R.id.promptDescription).text = getString(R.string.samsung_health_description, getString(R.string.APP_NAME)).fromHtml()
        if (showOptOutCheckBox) {
            requireView().findViewById<CheckBox>(R.id.optOutCheckBox).also {
                it.visibility = View.VISIBLE
                it.setOnCheckedChangeListener { buttonView, isChecked ->  saveOptOutPreference(it, buttonView, isChecked) }
            }
        } else {
            requireView().findViewById<CheckBox>(R.id.optOutCheckBox).visibility = View.GONE
        }

        // If user has Samsung Health installed
        if (HLWebViewUtil.isAppInstalled(samsungHealthPackageName, context?.packageManager)) {
            SHealthManager.getInstance().setSHealthListener(SamsungHealthUtil.SHEALTH_LISTENER)
            val connectNowButton = requireView().findViewById<Button>(R.id.connectNowButton)
            hasUserConnectedToSamsungHealth = true
            connectNowButton.text = getString(R.string.connect_to_samsung_health)
            connectNowButton.setOnClickListener { connectToSamsungHealth(it) }
        } else {
            val connectNowButton = requireView().findViewById<Button>(R.id.connectNowButton)
            connectNowButton.text = getString(R.string.install_samsung_health)
            connectNowButton.setOnClickListener { openPlayStore(this, connectNowButton, it) }
        }
    }
}
