package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import java.util.Calendar
import java.util.Date

/**
 * Date helpers called qualified from Kotlin
 */
object DateExtension {

    /**
     * Returns `true` when [date] lies between [start] and [end], both bounds included
     */
    fun isBetween(date: Date, start: Date, end: Date): Boolean = !date.before(start) && !date.after(end)
}

/**
 * Whole years from this date (a date of birth) until today
 */
fun Date.getAgeInYears(): Int {
    val birth = Calendar.getInstance().apply { time = this@getAgeInYears }
    val today = Calendar.getInstance()
    // The year difference, minus one while this year's birthday is still ahead. A leap-day
    // birthday counts as reached only from March in common years. A future date gives a negative
    // age.
    var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    // Not yet had this year's birthday
    if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) ||
        (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) &&
            today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
    ) {
        age--
    }
    return age
}
