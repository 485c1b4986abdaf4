package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem
import kotlin.jvm.JvmStatic

/**
 * Util methods pertaining to the builds and searches for autoCompleteList of
 * `MobileSiteDefNavItem` navigation item across all levels of navigation hierarchy
 */
class MobileSiteDefNavMenuUtil {
    companion object {

        /**
         * Builds a flattened autoCompleteList by traversing the hierarchy of the provided navigation items list
         *
         * @param itemList List of [MobileSiteDefNavItem] navigation items
         * @return flattened array of [MobileSiteDefNavItem] containing all nav items from the list
         * and its parent
         */
        @JvmStatic
        fun buildAutoCompleteList(itemList: List<MobileSiteDefNavItem>): Array<MobileSiteDefNavItem> {
            val autoCompleteList: MutableList<MobileSiteDefNavItem> = ArrayList()
            for (item in itemList) {
                autoCompleteList.add(item)
                if (item.navItems != null) {
                    // Children are flattened depth first into the same list, so each item appears
                    // once per place it occupies in the tree.
                    autoCompleteList.addAll(buildAutoCompleteList(item.navItems!!))
                }
            }
            // Sorting uses the items' natural ordering, so the result is not in tree order and
            // MobileSiteDefNavItem must be Comparable.
            autoCompleteList.sort()
            return autoCompleteList.toTypedArray()
        }

        /**
         * Recursively deep scan the provided array of [MobileSiteDefNavItem] and return an array of
         * [MobileSiteDefNavItem] containing search terms
         *
         * @param needle Search/filter term to search from the [MobileSiteDefNavItem] item name (title)
         * @param haystack Array of [MobileSiteDefNavItem] which to use to search
         * @return Filtered list of [MobileSiteDefNavItem] of items with the filtered [needle]
         * from the [haystack]
         */
        @JvmStatic
        fun searchList(
            needle: String,
            haystack: List<MobileSiteDefNavItem>
        ): List<MobileSiteDefNavItem> {
            val filteredList: MutableList<MobileSiteDefNavItem> = ArrayList()
            for (item in haystack) {
                // An item with no filterTitle is skipped.
                if (item.getFilterTitle()?.contains(needle, ignoreCase = true) == true) {
                    filteredList.add(item)
                }
                // Children are searched even when the parent matched, so a parent and its matching
                // children are all returned.
                if (item.navItems != null) {
                    filteredList.addAll(searchList(needle, item.navItems!!))
                }
            }
            return filteredList
        }
    }
}
