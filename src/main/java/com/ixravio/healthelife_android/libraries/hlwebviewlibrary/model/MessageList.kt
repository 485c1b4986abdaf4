/*
 * Wraps a list of Message items in one Parcelable that @Parcelize implements.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MessageList(val items: List<Message>) : Parcelable
