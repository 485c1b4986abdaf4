/*
 * Parcelable user record that keeps its proxy list private behind a sorted getter.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UserProxy(val userId: String,
                     val userFirstName: String,
                     val userLastName: String,
                     private val proxies: List<Proxy>): Parcelable {
    /**
     * Builds a new sorted list on every call, using Proxy's natural ordering.
     */
    fun getProxies(): List<Proxy> = proxies.sorted()
}
