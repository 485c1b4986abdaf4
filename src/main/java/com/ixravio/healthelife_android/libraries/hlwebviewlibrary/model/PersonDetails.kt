/*
 * Parcelable person record whose Gson key "id" maps to personId; both fields have default values,
 * and only name can be changed.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

import android.os.Parcelable

@Parcelize
data class PersonDetails(@SerializedName("id") val personId: String = "",
                         var name: String = "") : Parcelable
