/*
 * Pairs a feature name with an active flag, as a parcelable value that sorts by name.
 */
package com.ixravio.healthelife_android.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Feature(
    @Expose
    var feature: String,
    @Expose
    var isActive: Boolean
) :
    Parcelable, Comparable<Feature> {

    /**
     * The ordering is case-sensitive, following String.compareTo.
     */
    override fun compareTo(other: Feature): Int {
        return feature.compareTo(other.feature)
    }
}
