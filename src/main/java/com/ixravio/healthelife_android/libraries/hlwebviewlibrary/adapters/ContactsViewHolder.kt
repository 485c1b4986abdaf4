package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * This class is responsible for binding data to the viewholder
 */
sealed class ContactsViewHolder(containerView: View) : StandardViewHolder(containerView) {
    /***
     *  Entry method for binding the data to the Viewholder
     */
    abstract fun bindView(
        contact: Contact,
        isHeaderPosition: Boolean,
        listener: ContactClickListener? = null
    )
}
