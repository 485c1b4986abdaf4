package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Data class representation of the Demographics Response.
 */

@Parcelize
data class DemographicsResponse(
        val medicalContacts: List<MedicalContact>,
        val personalDetails: PersonalDetails,
        val primaryInsurance: PrimaryInsurance,
        val personalContacts: List<PersonalContact>
): Parcelable
