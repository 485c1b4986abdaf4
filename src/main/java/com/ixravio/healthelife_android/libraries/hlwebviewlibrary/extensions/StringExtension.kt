package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions

import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.net.URLEncoder

/**
 * String helpers that callers reach through the object, either qualified
 * (`StringExtension.isNotNullOrEmpty(s)`) or imported as extensions.
 */
object StringExtension {

    /**
     * Returns `false` if the string is null or empty.  Returns `true` otherwise
     */
    @JvmName("isStringNotNullOrEmpty")
    fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

    /**
     * Returns `false` if [string] is null or empty.  Returns `true` otherwise
     */
    fun isNotNullOrEmpty(string: String?): Boolean = !string.isNullOrEmpty()

    /**
     * URL-encodes the string (UTF-8), e.g. for use as a path segment
     */
    fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
}

/**
 * Returns `false` if this string is null or empty.  Returns `true` otherwise
 */
fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

/**
 * Case-insensitive search for [query] within the string
 */
fun String.hasWithin(query: String): Boolean = this.contains(query, ignoreCase = true)

/**
 * Parses the string as JSON into [clazz], or returns null when it is not valid JSON for it
 */
fun <T> String.deserializeJsonSafely(clazz: Class<T>): T? {
    // A new Gson per call. Only parse errors are caught; any other exception reaches the caller.
    return try {
        Gson().fromJson(this, clazz)
    } catch (e: JsonParseException) {
        // Malformed JSON or JSON that does not fit clazz ends up here, since JsonSyntaxException
        // is a subclass.
        null
    }
}

/**
 * Renders the string's HTML markup into styled text
 */
fun String.fromHtml(): CharSequence = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
