/*
 * Saves strings and streams as files under a given folder and reads them back, with all file work
 * on the IO dispatcher. Both writers first delete any existing file or create missing parent
 * folders, so each write replaces the old content. getCachedFile can treat a file older than five
 * minutes as missing, deleting it and returning null.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

/**
 * Serializes the receiver with a new Gson and caches the JSON; any exception from serializing or
 * writing yields null, otherwise the receiver itself is returned.
 */
suspend fun <T> T.cacheIfSerializable(folder: File, fileName: String): T? =
    kotlin.runCatching {
        val json = Gson().toJson(this)
        CacheHelper.cacheFile(folder, fileName, json)
        this
    }.getOrNull()

object CacheHelper {

    suspend fun cacheFile(
        directory: File,
        fileName: String,
        text: String?
    ): Unit = withContext(Dispatchers.IO) {
        val file = File(directory, fileName)
        // Because the old file is deleted first, passing a null text leaves no file at all, so
        // this call doubles as a removal.
        if (file.exists()) {
            file.delete()
        } else {
            file.parentFile?.mkdirs()
        }
        if (text != null) {
            file.createNewFile()
            // Bytes use the platform default charset, matching getCachedFile's decoding.
            file.outputStream()
                .use { it.write(text.toByteArray()) }
        }
    }

    @Suppress("unused")
    suspend fun copyStreamToFile(
        directory: File,
        fileName: String,
        input: InputStream
    ): Boolean = withContext(Dispatchers.IO) {
        val file = File(directory, fileName)
        if (file.exists()) {
            file.delete()
        } else {
            file.parentFile?.mkdirs()
        }
        // True is returned only after the whole copy finishes; on an IOException the partly
        // written file is deleted and false is returned, while input.use closes the stream either
        // way.
        try {
            input.use {
                file.createNewFile()
                file.outputStream()
                    .use {
                        input.copyTo(it)
                    }
            }
            return@withContext true
        } catch (e: IOException) {
            // exception thrown while writing
            if (file.exists()) {
                file.delete()
            }
        }
        false
    }

    @Suppress("unused")
    suspend fun deleteCachedFile(
        directory: File,
        fileName: String
    ): Unit = withContext(Dispatchers.IO) {
        val file = File(directory, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    suspend fun getCachedFile(
        directory: File,
        fileName: String,
        checkExpiry: Boolean = true
    ): String? = withContext(Dispatchers.IO) {
        val file = File(directory, fileName)
        var result: String? = null
        if (file.exists()) {
            // cached content expires after five minutes
            if (checkExpiry && file.lastModified() < System.currentTimeMillis() - 300000) {
                file.delete()
            } else {
                // A read failure gives null, the same result as a missing or expired file.
                result = kotlin.runCatching {
                    FileInputStream(file).use {
                        String(it.readBytes(), Charset.defaultCharset())
                    }
                }.getOrNull()
            }
        }
        result
    }
}
