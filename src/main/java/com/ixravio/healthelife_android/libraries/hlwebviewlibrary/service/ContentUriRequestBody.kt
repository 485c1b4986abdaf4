/*
 * Streams the content behind a URI as an OkHttp request body, with the media type reported by the
 * ContentResolver and the bytes copied only when writeTo runs.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * OkHttp [RequestBody] implementation for [ContentResolver].
 */
class ContentUriRequestBody(
    private val contentResolver: ContentResolver,
    private val contentUri: Uri
) : RequestBody() {

    /**
     * Returns null if the resolver reports no type or the type cannot be parsed.
     */
    override fun contentType(): MediaType? {
        return contentResolver
            .getType(contentUri)
            ?.toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val inputStream = contentResolver
            .openInputStream(contentUri)
            ?: throw IllegalStateException("Couldn't open content URI for reading: $contentUri")
        // Each writeTo call opens a new stream, and use closes it even if copying fails.
        inputStream.source().use { sink.writeAll(it) }
    }
}
