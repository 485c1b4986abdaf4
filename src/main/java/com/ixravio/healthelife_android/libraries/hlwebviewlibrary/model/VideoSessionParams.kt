/*
 * Bundles video session values; each defaults to empty, so callers can name just some.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

data class VideoSessionParams(
        val tenant: String = "",
        val visitScheduleId: String = "",
        val userDisplayName: String = "",
        val userType: String = "",
        val uniqueId: String = "",
        val realmId: String = ""
)
