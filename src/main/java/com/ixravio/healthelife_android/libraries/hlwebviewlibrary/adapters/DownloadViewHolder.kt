/*
 * Finds the row's name, size, type and icon views once, when the row is created, so each bind
 * reads these fields instead of searching the layout.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mystlukes.play.R

class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val rowView: View = itemView
    val fileName: TextView = itemView.findViewById(R.id.fileName)
    val fileSize: TextView = itemView.findViewById(R.id.fileSize)
    val fileType: TextView = itemView.findViewById(com.ixravio.healthelife_android.R.id.fileType)
    val fileTypeIcon: ImageView = itemView.findViewById(R.id.fileTypeIcon)
 }
