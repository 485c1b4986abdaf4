package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * Item decoration for lists with letter headers.
 */
class StickyHeaderItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Implemented by adapters whose single placeholder row (loading or no results) must not be
     * treated as a list item.
     */
    interface CheckRecyclerViewAdapterList {
        /**
         * True while the single row shown is the placeholder rather than a list item.
         */
        fun isListEmpty(): Boolean
    }
}
