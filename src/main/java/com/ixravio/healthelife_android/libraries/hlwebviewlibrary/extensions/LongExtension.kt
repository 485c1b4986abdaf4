package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import java.util.Locale

/**
 * Number helpers called qualified from Kotlin
 */
object LongExtension {

    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * Formats a file size in bytes for display, e.g. 1536 gives "1.5 KB"
     */
    fun sizeToFormattedString(bytes: Long): String {
        var size = bytes.toDouble()
        var unit = 0
        // Stops at TB, so larger sizes show as, e.g., "2048.0 TB". Values under 1024, negatives
        // included, stay in whole bytes.
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes ${units[0]}" else String.format(Locale.US, "%.1f %s", size, units[unit])
    }
}
