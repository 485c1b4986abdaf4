/*
 * Holds a person's contact and address details as a Parcelable and derives an age from the
 * optional date of birth: getAge parses it through getBirthDate and returns -1 when the date is
 * absent or unparseable.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.os.Parcelable
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.getAgeInYears
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.isNotNullOrEmpty
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PersonalDetails(
    val mobilePhone: String,
    val addressLine2: String,
    val addressLine1: String,
    val homePhone: String,
    val city: String,
    val name: String,
    val country: String,
    val dateOfBirth: String? = null,
    val state: String,
    val postalCode: String,
    val email: String
) : Parcelable {

    private fun getBirthDate(): Date? {
        var birthDate: Date? = null

        try {
            if (dateOfBirth.isNotNullOrEmpty()) {
                // Expects dates such as "1980-04-15"; Locale.US keeps parsing independent of the
                // device's locale.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                birthDate = simpleDateFormat.parse(dateOfBirth!!)
            }
        } catch (e: ParseException) {
            // An unparseable date of birth leaves the birth date unknown
        }

        return birthDate
    }

    fun getAge(): Int {
        val birthDate = getBirthDate()
        // -1 marks an unknown age, so callers must check for it before treating the value as
        // years.
        return if (birthDate == null) {
            -1
        } else birthDate.getAgeInYears()
    }

}
