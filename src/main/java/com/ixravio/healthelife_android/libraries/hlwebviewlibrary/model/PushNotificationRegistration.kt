/*
 * A data class of six fields: base URI, locale, OS, token, app id and a consumer-notifications
 * flag.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class PushNotificationRegistration(
    val baseUri: String,
    val locale: String,
    val os: String,
    val token: String,
    val appId: String,
    val consumerNotifications: Boolean
)
