package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R

/**
 * ViewHolder for a notification group row: its title and its count.
 */
class NotificationsViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * Both ids must exist in the row layout; a missing one throws when the holder is constructed.
     */
    val titleTextView: TextView = v.findViewById(R.id.notificationTitle)
    val countTextView: TextView = v.findViewById(R.id.notificationCount)
}
