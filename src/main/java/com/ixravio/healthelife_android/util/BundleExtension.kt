package com.ixravio.healthelife_android.util

import android.os.Build
import android.os.Bundle
import java.io.Serializable

/**
 * Reads a Serializable of the given class, using the typed getter where the platform has it
 * (API 33+) and the old untyped one before.
 */
fun <T : Serializable> Bundle.getSerializableCompat(key: String, clazz: Class<T>): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, clazz)
    } else {
        @Suppress("DEPRECATION")
        clazz.cast(getSerializable(key))
    }
