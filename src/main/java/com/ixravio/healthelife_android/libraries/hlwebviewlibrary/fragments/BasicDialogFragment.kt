package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Base of the app's dialogs.
 */
open class BasicDialogFragment : DialogFragment() {

    /**
     * Like show(), but commits allowing state loss, so a dialog can be shown from a callback that
     * arrives after the host activity has saved its state.
     */
    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        // If state was already saved, this add is not recorded, and the dialog is gone after the
        // activity is recreated.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }
}
