/*
 * Parses a JSON array into a tree of EAFNavItems and walks it recursively through each item's
 * navItems children, either flattening the tree for autocomplete or collecting items whose title
 * text contains a search string.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import kotlin.jvm.JvmStatic

class EAFNavMenuUtil {
    companion object {
        @JvmStatic
        fun buildAutoCompleteList(
            itemList: List<EAFNavItems>
        ): Array<EAFNavItems> {
            // Depth-first: each item is added before its descendants, then the final sort reorders
            // everything by EAFNavItems' own ordering; the nested calls also sort, but only the
            // outermost sort decides the result.
            val autoCompleteItems: MutableList<EAFNavItems> = mutableListOf()
            itemList.forEach { navItem ->
                autoCompleteItems.add(navItem)
                navItem.navItems?.let {
                    autoCompleteItems.addAll(buildAutoCompleteList(it))
                }
            }
            autoCompleteItems.sort()
            return autoCompleteItems.toTypedArray()
        }

        @JvmStatic
        fun getNavItemsFromJsonString(jsonString: String): ArrayList<EAFNavItems>? {
            // An empty string returns an empty list without calling Gson.
            if (jsonString.isEmpty()) {
                return ArrayList()
            }
            val type = object : TypeToken<ArrayList<EAFNavItems?>?>() {
            }.type
            return gson.fromJson(jsonString, type)
        }

        @JvmStatic
        fun searchList(
            needle: String,
            haystack: List<EAFNavItems>
        ): List<EAFNavItems> {
            val sublist: MutableList<EAFNavItems> = mutableListOf()
            haystack.forEach { item ->
                if (item.title?.text?.contains(needle, ignoreCase = true) == true) {
                    sublist.add(item)
                }
                item.navItems?.let {
                    val subSubList = searchList(needle, it)
                    sublist.addAll(subSubList)
                }
            }
            return sublist
        }
    }
}
