package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * Listener for taps on a contact row
 */
interface ContactClickListener {
    /**
     * Called with the Contact bound to the tapped row.
     */
    fun onContactClicked(contact: Contact)
}
