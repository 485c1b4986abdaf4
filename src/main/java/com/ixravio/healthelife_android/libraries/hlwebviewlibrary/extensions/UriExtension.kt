@file:JvmName("UriExtension")

package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a thumbnail of at least about size pixels on its shorter side, or returns null when the
 * file cannot be opened or its bounds cannot be read. File access runs on the IO dispatcher.
 */
suspend fun Uri.readLocalThumbnail(context: Context, size: Int): Bitmap? {
    var thumbnail: Bitmap? = null
    withContext(Dispatchers.IO) {
        val options = BitmapFactory.Options()
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true
        val pfd: ParcelFileDescriptor? = try {
            context.contentResolver.openFileDescriptor(this@readLocalThumbnail, "r")
        } catch (e: FileNotFoundException) {
            null
        } ?: return@withContext
        val fileDescriptor = pfd!!.fileDescriptor
        BitmapFactoryInstrumentation.decodeFileDescriptor(fileDescriptor, null, options)

        // Cannot resize for width or height is not provided
        if (options.outWidth == -1 || options.outHeight == -1) {
            pfd.close()
            return@withContext
        }

        // Calculate inSampleSize
        options.inSampleSize = 1.let {
            var sampleSize = it
            // Uses the smaller ratio so the shorter side stays at or above size: the largest power
            // of two (BitmapFactory rounds sample sizes down to one) not above it. Example: a
            // 4000x3000 image with size 500 gives 6.0, and the loop stops at 4.
            val rawSize = Math.min(options.outWidth.toFloat() / size, options.outHeight.toFloat() / size)

            while (sampleSize * 2 <= rawSize) {
                sampleSize *= 2
            }

            sampleSize
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        // The same descriptor is read a second time for the pixel pass, so the descriptor is
        // closed only after this call.
        thumbnail = BitmapFactoryInstrumentation.decodeFileDescriptor(fileDescriptor, null, options)

        pfd.close()
    }
    return thumbnail
}
