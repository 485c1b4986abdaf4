/*
 * Holds the menu row's title view, which the row layout must provide under the platform text1 id.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

open class EAFNavMenuViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
    val textView: TextView = viewItem.findViewById(android.R.id.text1)
}
