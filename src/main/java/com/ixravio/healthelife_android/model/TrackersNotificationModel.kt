/*
 * Holds one tracker notification as a parcelable model with Gson-exposed fields: its title,
 * message, two integer timing values and a path.
 */
package com.ixravio.healthelife_android.model

import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class TrackersNotificationModel(

    @Expose
    var title: String,

    @Expose
    var message: String,

    @Expose
    var delay: Int,

    @Expose
    var hour: Int,

    @Expose
    var urlPath: String
) : Parcelable, Comparable<TrackersNotificationModel> {

    constructor() : this("", "", 0, 0, "")

    /**
     * Ordering compares titles only, so two notifications with equal titles compare as 0 even when
     * their other fields differ.
     */
    override fun compareTo(other: TrackersNotificationModel): Int =
        title.compareTo(other.title)
}
