/*
 * A provider contact made of four non-null strings, parcelled through @Parcelize alone.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MedicalContact (
        val providerPrimaryPhoneNumber: String,
        val personnelId: String,
        val providerRelationship: String,
        val providerName: String
): Parcelable
