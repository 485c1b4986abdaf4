/*
 * Holds the one TextView, found by the platform text1 id, where the navigation adapters put each
 * row's title, arrow and click handler.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder for regular items in the navigation menu.
 */
@SuppressLint("NewApi")
open class MobileSiteDefNavMenuViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
  val textView: TextView = viewItem.findViewById(android.R.id.text1)
}
