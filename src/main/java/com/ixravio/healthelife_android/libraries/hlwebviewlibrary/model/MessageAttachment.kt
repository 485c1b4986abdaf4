/*
 * Describes one message attachment by download URL, media id (from the JSON key "id") and file
 * name.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MessageAttachment (
        val downloadUrl: String = "",
        @SerializedName("id")
        val mediaId: String = "",
        val name: String = ""
) : Parcelable
