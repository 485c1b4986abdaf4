/*
 * Enum of bundle argument keys for the menu fragment: item list and navigation type.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

enum class MenuFragmentBundleArgs {
    ITEM_LIST,
    NAV_TYPE
}
