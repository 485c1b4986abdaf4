package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Data class representation of the Contact List.
 */

@Parcelize
data class ContactList(
        val items: List<Contact>
) : Parcelable
