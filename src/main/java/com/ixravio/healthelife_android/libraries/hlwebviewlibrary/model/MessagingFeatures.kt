/*
 * Flags for optional messaging features; each defaults to false, so a feature stays off unless
 * set.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class MessagingFeatures(
    val attachmentsEnabled: Boolean = false,
    val receiveAndReplyEnabled: Boolean = false,
    val sensitiveMessagingEnabled: Boolean = false,
    val sendToMultipleRecipientsEnabled: Boolean = false
)
