/*
 * Carries the users Gson reads from "authorized_users"; @Parcelize generates its Parcelable code
 * so it can be written to a Parcel.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MessageDetails(
	@SerializedName("authorized_users") val authorizedUsers: ArrayList<AuthorizedUser>
) : Parcelable
