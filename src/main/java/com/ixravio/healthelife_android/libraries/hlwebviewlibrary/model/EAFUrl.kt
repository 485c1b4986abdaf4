/*
 * Wraps one URL. @Parcelize generates its parcel code, and sorting follows string order of url.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class EAFUrl(
        @Expose
        val url: String): Parcelable, Comparable<EAFUrl> {

    override fun describeContents() = 0

    override fun compareTo(other: EAFUrl): Int {
        return url compareTo other.url
    }
}
