/*
 * Describes one proxy person and can be passed in a Parcel. fullName joins the first and last name
 * and trims the result, so a blank last name leaves no trailing space. compareTo sorts by fullName
 * and is case-sensitive.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import java.util.Locale
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Proxy(
    val personId: String,
    val firstName: String,
    val lastName: String,
    var demographics: DemographicsResponse? = null
) : Comparable<Proxy>, Parcelable {
    val fullName get() = "$firstName $lastName".trim()

    /**
     * Gives the first letter of fullName in upper case, or "" when both names are empty.
     */
    val initial
        get(): String {
            return if (fullName.isNotEmpty())
                fullName
                    .trim()
                    .substring(startIndex = 0, endIndex = 1)
                    .uppercase(Locale.ROOT)
            else ""
        }

    override fun compareTo(other: Proxy) = fullName.compareTo(other.fullName)
}
