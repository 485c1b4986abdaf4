/*
 * Gson reads the JSON key "messagingConfig" into messagingFeatures, which otherwise defaults to a
 * new MessagingFeatures().
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import com.google.gson.annotations.SerializedName

data class PortalFeatures(
    @SerializedName("messagingConfig")
    val messagingFeatures: MessagingFeatures = MessagingFeatures()
)
