package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.graphics.Color

/**
 * Helpers for any object, called qualified from Kotlin
 */
object AnyExtension {

    private val backgroundColors = intArrayOf(
        Color.parseColor("#1E88E5"),
        Color.parseColor("#43A047"),
        Color.parseColor("#E53935"),
        Color.parseColor("#8E24AA"),
        Color.parseColor("#FB8C00"),
        Color.parseColor("#00897B")
    )

    /**
     * Picks an avatar background colour for [item]; the same item always gets the same colour,
     * so recycled rows keep theirs
     */
    fun getRandomBackgroundColor(item: Any): Int {
        // floorMod keeps the index in range for negative hash codes; with six colours, -7 gives 5.
        // Items with equal hash codes share a colour.
        return backgroundColors[Math.floorMod(item.hashCode(), backgroundColors.size)]
    }
}
