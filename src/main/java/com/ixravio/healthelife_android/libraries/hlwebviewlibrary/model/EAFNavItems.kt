/*
 * A node in a navigation tree. Gson fills its exposed fields, and it can pass between Android
 * components as a Parcelable. Child items nest recursively through navItems.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class EAFNavItems(
        @Expose
        var uri: String? = null,
        @Expose
        var target: String? = null,
        @Expose
        var title: EAFTitle? = null,
        @Expose
        var navItems: MutableList<EAFNavItems>? = null,
        var id: Long = getGeneratedId()
): Parcelable, Comparable<EAFNavItems> {

    /**
     * Reads the fields in the same order writeToParcel writes them. Children are rebuilt
     * recursively through CREATOR, and the stored id is reused.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(EAFTitle::class.java.classLoader),
            parcel.createTypedArrayList(EAFNavItems),
            parcel.readLong()) {}

    /**
     * Only the exact target "_blank" counts as remote; null or any other value gives false.
     */
    fun isRemote() = target == "_blank"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeString(target)
        parcel.writeParcelable(title, flags)
        parcel.writeTypedList(navItems)
        // Writing id keeps it across parcelling, so the restored copy does not draw a fresh number
        // from the counter.
        parcel.writeLong(id)
    }

    override fun describeContents() = 0

    /**
     * Items without a title sort first, and two untitled items compare as 0. Otherwise the titles
     * decide the order.
     */
    override fun compareTo(other: EAFNavItems) = when {
        title == null && other.title == null -> 0
        title == null -> -1
        other.title == null -> 1
        else -> title!! compareTo other.title!!
    }

    companion object CREATOR: Parcelable.Creator<EAFNavItems> {
        override fun createFromParcel(parcel: Parcel): EAFNavItems {
            return EAFNavItems(parcel)
        }

        override fun newArray(size: Int): Array<EAFNavItems?> {
            return arrayOfNulls(size)
        }
    }

}
