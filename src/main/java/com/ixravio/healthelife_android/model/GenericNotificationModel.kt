/*
 * Holds a notification's title, message, delay and hour as a parcelable, Gson-exposed value that
 * sorts by title.
 */
package com.ixravio.healthelife_android.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GenericNotificationModel(
    @Expose
    var title: String,
    @Expose
    var message: String,
    @Expose
    var delay: Int,
    @Expose
    var hour: Int
) :
    Parcelable, Comparable<GenericNotificationModel> {

    override fun compareTo(other: GenericNotificationModel): Int {
        return title.compareTo(other.title)
    }

    /**
     * Builds an instance with empty text and zero delay and hour.
     */
    constructor() : this("", "", 0, 0)
}
