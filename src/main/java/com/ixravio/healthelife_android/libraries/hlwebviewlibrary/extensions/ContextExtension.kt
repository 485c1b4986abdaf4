@file:JvmName("ContextExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.Dimension
import androidx.annotation.IntegerRes

/**
 * Convenience method to convert resource ID into a dimension in pixel data
 */
@Dimension
fun Context.getDimensionPixelSize(@DimenRes dimen: Int): Int {
    return resources.getDimensionPixelSize(dimen)
}

/**
 * Convenience method to fetch resource ID into an integer
 */
fun Context.getInteger(@IntegerRes resourceId: Int): Int {
    return resources.getInteger(resourceId)
}

/**
 * Retrieves the device's locale in string format
 */
val Context.locale: String
    get() {
        // Only the first, highest-priority locale is used, e.g. English (United States) gives
        // "en-us".
        val locale = resources.configuration.locales.get(0)
        return (locale.language + "-" + locale.country).lowercase()
    }

/**
 * Convenience method fetch a resource ID and convert it to a long value
 */
fun Context.getLong(@IntegerRes resourceId: Int): Long {
    // Integer resources are read as Int and widened, so values never exceed the Int range.
    return getInteger(resourceId).toLong()
}
