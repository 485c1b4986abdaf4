/*
 * Carries five nullable notification values across Android Parcels by hand: writeToParcel writes
 * the fields in order, the secondary constructor reads them back in that same order, and CREATOR
 * builds instances for the framework.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcel
import android.os.Parcelable

data class NotificareValues(
        val type: String?,
        val displayText: String?,
        val notificationCount: Int?,
        val pathToRedirectTo: String?,
        val statusCode: String?) : Parcelable {

    /**
     * Reads must follow the write order exactly, since a swapped read would put one string into
     * another field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(displayText)
        // writeValue is used instead of writeInt so that a null count survives the round trip.
        parcel.writeValue(notificationCount)
        parcel.writeString(pathToRedirectTo)
        parcel.writeString(statusCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificareValues> {
        override fun createFromParcel(parcel: Parcel): NotificareValues {
            return NotificareValues(parcel)
        }

        override fun newArray(size: Int): Array<NotificareValues?> {
            return arrayOfNulls(size)
        }
    }
}
