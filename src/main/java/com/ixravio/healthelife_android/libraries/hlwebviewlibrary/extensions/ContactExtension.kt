package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * Contact list helpers called qualified from Kotlin
 */
object ContactExtension {

    /**
     * Returns `true` for the first contact of a letter group in a list sorted by name
     */
    fun isHeaderItem(contacts: List<Contact>, position: Int): Boolean {
        // Position 0 is always a header. The list must be sorted so that each initial's contacts
        // are adjacent.
        return position == 0 || contacts[position].initial != contacts[position - 1].initial
    }
}
