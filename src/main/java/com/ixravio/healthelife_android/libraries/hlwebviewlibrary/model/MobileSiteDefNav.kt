/*
 * Pairs the brand logo with the navigation that Gson reads; the JSON key milleniumTenant fills
 * tenantKey.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

import com.google.gson.annotations.SerializedName

data class MobileSiteDefNav(
    val brand: EAFLogo,
    val navigation: MobileSiteDefNavigation,
    @SerializedName("milleniumTenant") val tenantKey: String
)
