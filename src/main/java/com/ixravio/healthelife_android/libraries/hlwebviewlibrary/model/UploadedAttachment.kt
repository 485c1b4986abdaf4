package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The server's record of an attachment uploaded for a message being composed; the id refers to it
 * when the message is sent.
 */
@Parcelize
data class UploadedAttachment(val id: String) : Parcelable
