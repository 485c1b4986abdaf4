/*
 * Parcelable user record with a mutable selection flag, ordered by full name.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AuthorizedUser(val userId: String, val fullName: String, var selected: Boolean = false):
        Parcelable, Comparable<AuthorizedUser> {

    override fun compareTo(other: AuthorizedUser): Int {
        // Case-sensitive; equal names compare as 0 whatever the ids.
        return fullName.compareTo(other.fullName)
    }
}
