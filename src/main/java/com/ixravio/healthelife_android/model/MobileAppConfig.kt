/*
 * Groups an app configuration's id, comprehensive flag, site list and result count.
 */
package com.ixravio.healthelife_android.model

data class MobileAppConfig(
    var id: String,
    var comprehensiveApp: Boolean,
    var sites: List<SiteModel>,
    var totalResults: Int
)
