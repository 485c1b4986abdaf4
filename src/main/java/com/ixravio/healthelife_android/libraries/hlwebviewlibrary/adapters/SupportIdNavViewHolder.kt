package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixravio.healthelife_android.R

/**
 * ViewHolder for the expandable support ID row of the profile menu.
 */
class SupportIdNavViewHolder(viewItem: View) : EAFNavMenuViewHolder(viewItem) {
    /**
     * The same view that is given to the parent constructor, exposed under its own name.
     */
    val viewItem: View = viewItem
    /**
     * The expandable layout must provide text2 and a button, besides text1 from the parent holder.
     */
    val supportTextView: TextView = viewItem.findViewById(android.R.id.text2)
    /**
     * Looked up once at construction, so a layout without this id fails here rather than when
     * binding.
     */
    val button: Button = viewItem.findViewById(R.id.button)
}
