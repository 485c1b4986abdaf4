package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

/**
 * An enum of adapter view types
 */
enum class NavMenuAdapterTypes {
    /**
     * Declaration order fixes each ordinal, so adding or moving an entry changes the ordinal of
     * every entry after it.
     */
    PRIMARY_NAV,
    PROFILE_NAV,
    SUB_NAV,
    SEARCH_NAV
}
