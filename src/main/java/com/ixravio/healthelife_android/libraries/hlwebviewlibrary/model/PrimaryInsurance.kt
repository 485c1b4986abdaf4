/*
 * Holds primary insurance plan, member, group, subscriber and responsible-party details as
 * non-null strings, parcelable for passing between Android components.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PrimaryInsurance(
    val subscriberName: String,
    val responsiblePartyPhone: String,
    val groupNumber: String,
    val responsiblePartyName: String,
    val insurancePlanName: String,
    val memberNumber: String
) : Parcelable
