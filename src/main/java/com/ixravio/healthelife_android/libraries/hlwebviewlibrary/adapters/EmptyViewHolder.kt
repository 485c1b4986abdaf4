/*
 * Placeholder row shown when the contact list is empty. It ignores the contact, the header flag
 * and the listener, and always sets the no-results message and the search image.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * Empty ViewHolder
 */
class EmptyViewHolder(itemView: View) : ContactsViewHolder(itemView) {

    override fun bindView(
        contact: Contact,
        isHeaderPosition: Boolean,
        listener: ContactClickListener?
    ) {
        containerView.findViewById<TextView>(R.id.no_results_text_id).setText(R.string.no_results_contact)
        containerView.findViewById<ImageView>(R.id.no_results_image_id).setImageDrawable(context.getDrawable(R.drawable.search))
    }
}
