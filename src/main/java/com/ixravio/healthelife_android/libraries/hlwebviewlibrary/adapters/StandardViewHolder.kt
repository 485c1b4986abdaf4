package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * The StandardViewHolder is a RecyclerView.ViewHolder which has a reference to the containing Context
 */
abstract class StandardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer{

    /**
     * Exposes itemView to LayoutContainer so synthetic view lookups search this row.
     */
    override val containerView: View = itemView

    /**
     * Captured once from itemView when the holder is constructed.
     */
    protected val context: Context = itemView.context
}
