package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * Contains a list of the notificare values.
 */
data class NotificareResponse(
        val notificareValues: List<NotificareValues>
)
