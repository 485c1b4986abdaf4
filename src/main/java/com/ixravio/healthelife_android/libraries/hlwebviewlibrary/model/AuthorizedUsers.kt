/*
 * Parcelable wrapper around a nullable user list, handed out sorted by name.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AuthorizedUsers(private val authorizedUsers: List<AuthorizedUser>?) : Parcelable {
    fun getUserList(): List<AuthorizedUser>? {
        // Each call returns a new sorted list; a null list yields null.
        return authorizedUsers?.sorted()
    }
}
