/*
 * A name paired with a person id, made Parcelable so Android can pass it between components.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Recipient(val name: String, val personID: String) : Parcelable
