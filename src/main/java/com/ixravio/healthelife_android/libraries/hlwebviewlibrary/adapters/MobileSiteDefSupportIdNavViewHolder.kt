/*
 * Support id row holder that adds the whole row view, the id text (platform text2) and the copy
 * button to the base title text.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mystlukes.play.R

/**
 * ViewHolder for the expandable support ID menu item.
 */
@SuppressLint("NewApi")
class MobileSiteDefSupportIdNavViewHolder(viewItem: View) : MobileSiteDefNavMenuViewHolder(viewItem) {
  val viewItem: View = viewItem
  val supportTextView: TextView = viewItem.findViewById(android.R.id.text2)
  val button: Button = viewItem.findViewById(R.id.button)
}
