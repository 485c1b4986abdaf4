/*
 * Models one quick-navigation filter, parcelable and filled by Gson from its @Expose fields.
 * Sorting compares alias strings only, so title and uri never affect the order.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import com.google.gson.annotations.Expose

import kotlinx.android.parcel.Parcelize

/**
 * Contains the response for the filters.
 */
@Parcelize
data class MobileSiteDefQuickNavigation(
        @Expose var uri: String,
        @Expose var title: String,
        @Expose var alias: String
) : Parcelable, Comparable<MobileSiteDefQuickNavigation> {
    override fun compareTo(other: MobileSiteDefQuickNavigation): Int {
        return this.alias.compareTo(other.alias)
    }
}
