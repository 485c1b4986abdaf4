/*
 * Models a contact from JSON keys text, id and alias, parcelable, with a derived initial and
 * ordering by name.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Locale
import kotlinx.android.parcel.Parcelize

/**
 * Data class representation of the Contacts.
 */

@Parcelize
data class Contact(
        @SerializedName("text")
        val contactName: String = "",
        @SerializedName("id")
        val contactId: String = "",
        @SerializedName("alias")
        val contactAlias: String? = null
) : Parcelable, Comparable<Contact> {
    val initial: String
        get() {
            var initial: String = ""
            // Blank names give an empty initial, and the guard keeps substring from throwing on a
            // whitespace-only name; for example "  bob" gives "B".
            if (this.contactName.isNotBlank()) {
                initial = this.contactName.trim().substring(0, 1).toUpperCase(Locale.ROOT)
            }
            return initial
        }

    /**
     * Case-sensitive, and ignores id and alias, so "Zoe" sorts before "anna" and two contacts with
     * the same name compare as 0.
     */
    override fun compareTo(other: Contact): Int {
        return (contactName.compareTo(other.contactName))

    }
}
