/*
 * Fills a contact row with the contact's name and initial and colours the avatar background with
 * AnyExtension.getRandomBackgroundColor. The initial is shown as a section header only when the
 * adapter flags the position as a header, and row clicks go to the optional listener.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.AnyExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact

/**
 * This class provides the implementation for binding the custom [Contact] item to the view holder
 */
class CustomViewHolder(itemView: View) : ContactsViewHolder(itemView) {

    override fun bindView(
        contact: Contact,
        isHeaderPosition: Boolean,
        listener: ContactClickListener?
    ) {
        containerView.findViewById<TextView>(R.id.contactName).text = contact.contactName
        containerView.findViewById<TextView>(R.id.avatar).text = contact.initial
        // The cast expects the avatar's background to be a GradientDrawable, which is then
        // recoloured for each bound contact.
        val bgShape: GradientDrawable? =
            containerView.findViewById<TextView>(R.id.avatar).background as GradientDrawable
        bgShape?.setColor(AnyExtension.getRandomBackgroundColor(contact))
        // The header text is cleared on non-header rows because holders are recycled and would
        // otherwise keep an earlier row's initial.
        if (isHeaderPosition) {
            containerView.findViewById<TextView>(R.id.header).text =
                contact.initial
        } else {
            containerView.findViewById<TextView>(R.id.header).text = ""
        }
        // The listener and contact are captured on each bind, so a recycled row reports the
        // contact it currently shows; a null listener makes the click do nothing.
        itemView.setOnClickListener {
            handleContactClick(listener, contact, it)
        }
    }

    companion object {
        private fun handleContactClick(
            listener: ContactClickListener?,
            contact: Contact,
            view: View
        ) {
            listener?.onContactClicked(contact)
        }
    }
}
