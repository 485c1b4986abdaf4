/*
 * Holds one challenge notification's title, message, delay, hour and URL path as a parcelable,
 * Gson-exposed value that sorts by title.
 */
package com.ixravio.healthelife_android.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChallengeNotificationModel(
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
) :
    Parcelable, Comparable<ChallengeNotificationModel> {

    override fun compareTo(other: ChallengeNotificationModel): Int {
        return title.compareTo(other.title)
    }

    /**
     * Builds an instance with empty strings and zero numbers.
     */
    constructor() : this("", "", 0, 0, "")
}
