/*
 * Holds a theme as four string values in a parcelable model with Gson-exposed fields. Sorting
 * orders themes by the primary value alone.
 */
package com.ixravio.healthelife_android.model

import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class Theme (

    @Expose
    var primary: String,

    @Expose
    var secondary: String,

    @Expose
    var accent: String?,

    @Expose
    var quickstart: String?
) : Parcelable, Comparable<Theme> {

    /**
     * The no-argument constructor sets every field to an empty string, including the two nullable
     * ones.
     */
    constructor() : this("", "", "", "")

    override fun compareTo(other: Theme): Int = primary.compareTo(other.primary)
}
