/*
 * Looks up a file's MIME type from its path's extension and falls back to a wildcard type when no
 * type is known.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import android.webkit.MimeTypeMap
import java.io.File

val File.mimeType: String
    get() {
        val extension = MimeTypeMap.getFileExtensionFromUrl(this.toString())
        // With the lowercased extension, a path such as "PHOTO.JPG" is looked up as "jpg".
        val lowerCaseExtension = extension.lowercase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCaseExtension)
        return mimeType ?: "*/*"
    }
