/*
 * Models one navigation entry, filled by Gson from its @Expose fields and parcelable, with child
 * entries nested in navItems. An instance built without an id gets the next value of the shared
 * idMobileSiteCounter, so the first such id is 1.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable

import com.google.gson.annotations.Expose

import kotlinx.android.parcel.Parcelize

/**
 * Contains the response for the navigation items.
 */
@Parcelize
data class MobileSiteDefNavItem(
        @Expose var uri: String?,
        @Expose var target: String?,
        @Expose var title: String?,
        @Expose var label: String?,
        @Expose var name: String?,
        @Expose var alias: String?,
        @Expose var navItems: List<MobileSiteDefNavItem>?,
        var id: Long = ++idMobileSiteCounter
) : Parcelable, Comparable<MobileSiteDefNavItem> {
    fun getFilterTitle(): String? {
        // Falls back from title to label to name, returning null only when all three are null.
        return this.title ?: this.label ?: this.name
    }

    fun isRemote(): Boolean {
        return this.target == "_blank"
    }

    override fun compareTo(other: MobileSiteDefNavItem): Int {
        return when {
            this.title == null && other.title == null -> 0
            this.title == null -> -1
            other.title == null -> 1
            else -> this.title!!.compareTo(other.title!!)
        }
    }
}
