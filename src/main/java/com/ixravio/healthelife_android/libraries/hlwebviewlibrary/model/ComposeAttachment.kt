/*
 * Describes a file attached while composing: its content URI, display name, MIME type and size,
 * plus mutable upload state (the uploaded result and a failure flag) that can change after
 * creation. It maps the MIME type to a drawable icon and orders attachments by content URI.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import android.net.Uri
import android.os.Parcelable

import com.ixravio.healthelife_android.R

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ComposeAttachment(
        val contentUri: Uri,
        val displayName: String,
        val mimeType: String,
        val size: Long,
        var uploadedAttachment: UploadedAttachment? = null,
        var isUploadFailed: Boolean = false
) : Parcelable, Comparable<ComposeAttachment> {
    /**
     * Matching is exact and case-sensitive; anything unrecognised falls back to ic_generic.
     */
    fun getIconResource(): Int {

        // Without a slash, split yields one part and split[1] would throw, so return early.
        if (!mimeType.contains("/")) {
            return R.drawable.ic_generic
        }

        // "text/plain; charset=utf-8" gives subType "plain; charset=utf-8", which falls to the
        // text default, ic_document.
        val split = mimeType.split("/")
        val mainType = split[0]
        val subType = split[1]

        // Audio, image and video map by main type alone; application and text also check the
        // subtype.
        return when(mainType) {
            "audio" -> R.drawable.ic_audio
            "image" -> R.drawable.ic_image
            "video" -> R.drawable.ic_video
            "application" -> when(subType) {
                "xml" -> R.drawable.ic_xml
                "pdf" -> R.drawable.ic_pdf
                "msword" -> R.drawable.ic_document
                "vnd.ms-powerpoint" -> R.drawable.ic_presentation
                "vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> R.drawable.ic_spreadsheet
                "vnd.openxmlformats-officedocument.wordprocessingml.document" -> R.drawable.ic_document
                "vnd.openxmlformats-officedocument.presentationml.slideshow" -> R.drawable.ic_presentation
                "vnd.openxmlformats-officedocument.presentationml.presentation" -> R.drawable.ic_presentation
                "vnd.ms-excel" -> R.drawable.ic_spreadsheet
                "xhtml+xml" -> R.drawable.ic_xml
                "rtf" -> R.drawable.ic_document
                "postscript" -> R.drawable.ic_document
                "vnd.oasis.opendocument.text" -> R.drawable.ic_document
                "vnd.oasis.opendocument.spreadsheet" -> R.drawable.ic_spreadsheet
                "vnd.oasis.opendocument.presentation" -> R.drawable.ic_presentation
                else -> R.drawable.ic_generic
            }
            "text" -> when(subType) {
                "xml", "html" -> R.drawable.ic_xml
                "calendar" -> R.drawable.ic_calendar
                else -> R.drawable.ic_document
            }
            else -> R.drawable.ic_generic
        }
    }

    /**
     * Attachments with the same URI compare as 0 even if their other fields differ.
     */
    override fun compareTo(other: ComposeAttachment): Int {
        return contentUri.compareTo(other.contentUri)
    }
}
