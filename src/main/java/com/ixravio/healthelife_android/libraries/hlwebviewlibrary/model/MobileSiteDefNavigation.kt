package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model

/**
 * Contains a data class of the primary, profile navigation items and the filters.
 */
data class MobileSiteDefNavigation(val primaryNavigation: List<MobileSiteDefNavItem>,
                                   val profileNavigation: List<MobileSiteDefNavItem>,
                                   val quickNavigation: List<MobileSiteDefQuickNavigation>
)
