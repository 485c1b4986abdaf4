/*
 * A title text tagged with its locale, which travels by Parcel and sorts by its text.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class EAFTitle(
        @Expose
        val locale: String,
        @Expose
        val text: String): Parcelable, Comparable<EAFTitle> {

    /**
     * Reads locale then text to match writeToParcel's order. A null string from the parcel throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(locale)
        parcel.writeString(text)
    }

    override fun describeContents() = 0

    /**
     * Only the text is compared, so two "Home" titles in different locales return 0.
     */
    override fun compareTo(other: EAFTitle): Int {
        return text compareTo other.text
    }

    companion object CREATOR : Parcelable.Creator<EAFTitle> {

        override fun createFromParcel(parcel: Parcel): EAFTitle {
            return EAFTitle(parcel)
        }

        override fun newArray(size: Int): Array<EAFTitle?> {
            return arrayOfNulls(size)
        }
    }
}
