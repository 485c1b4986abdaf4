/*
 * Shares one Gson that skips fields lacking @Expose, and a counter for generated ids.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.GsonBuilder

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
var idEafCounter: Long = 0

/**
 * Increments before returning, so the first id is 1.
 */
internal fun getGeneratedId(): Long {
    idEafCounter++
    return idEafCounter
}

val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
